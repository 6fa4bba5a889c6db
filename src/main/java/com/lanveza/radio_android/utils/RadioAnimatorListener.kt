/*
 * Implements every Animator.AnimatorListener callback as an empty body, so an open subclass
 * overrides only the events it needs.
 */
package com.lanveza.radio_android.utils

import android.animation.Animator

open class RadioAnimatorListener : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationStart(animation: Animator) {}
}
