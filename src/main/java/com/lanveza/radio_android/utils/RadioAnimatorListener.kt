package com.lanveza.radio_android.utils

import android.animation.Animator

/**
 * Open with empty callbacks, so a subclass overrides only the animation events it needs.
 */
open class RadioAnimatorListener : Animator.AnimatorListener {
    override fun onAnimationRepeat(p0: Animator) {}
    override fun onAnimationEnd(p0: Animator) {}
    override fun onAnimationCancel(p0: Animator) {}
    override fun onAnimationStart(p0: Animator) {}
}
