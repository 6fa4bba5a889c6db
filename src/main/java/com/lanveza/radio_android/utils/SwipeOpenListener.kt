/*
 * Gives five SwipeLayout.SwipeListener callbacks empty default bodies and leaves every other
 * listener callback for the implementer to supply.
 */
package com.lanveza.radio_android.utils

import com.daimajia.swipe.SwipeLayout

interface SwipeOpenListener: SwipeLayout.SwipeListener {
    override fun onUpdate(layout: SwipeLayout?, leftOffset: Int, topOffset: Int) { }
    override fun onStartClose(layout: SwipeLayout?) { }
    override fun onClose(layout: SwipeLayout?) { }
    override fun onStartOpen(layout: SwipeLayout?) { }
    override fun onHandRelease(layout: SwipeLayout?, xvel: Float, yvel: Float) { }
}
