package com.lanveza.radio_android.utils

import androidx.viewpager.widget.ViewPager

/**
 * Open with empty callbacks, so a subclass overrides only the page events it needs.
 */
open class RadioPagerChangeListener : ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {}
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageSelected(position: Int) {}
}
