/*
 * Builds a custom drawer panel from an inflated layout and turns each row tap into calls on the
 * OnDrawerItemPressed callback. Each row tap first asks the host to close the drawer, then reports
 * the chosen row 300 ms later through postDelayed. Two parallel lists hold the seven channel
 * highlight views and their icons in channel order 0 to 6. The highlight methods index both lists
 * together to paint one row and reset the others. The callback is lateinit, so it must be assigned
 * before any tap.
 */
package com.lanveza.radio_android.utils

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.lanveza.radio_android.R
import com.lanveza.radio_android.model.ConstantRadios

class NavigationDrawer: RelativeLayout {

    /**
     * Channel highlight views indexed by channel number 0 to 6; the order of adds in init must
     * match images and the indices passed to onChannelPressed.
     */
    private val views = ArrayList<View>()
    private val images = ArrayList<ImageView>()
    /**
     * Must be set by the host before the first tap, because reading an unassigned lateinit
     * property throws UninitializedPropertyAccessException.
     */
    lateinit var callback: OnDrawerItemPressed

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Queues the action on this view's message queue for 300 ms later, so the selection reaches
     * the callback after the close request has already been made.
     */
    private fun delayed(action: () -> Unit) {
        postDelayed({ action() }, 300)
    }

    private fun init() {
        // Inflates the layout with this view as parent, so the findViewById lookups below find the
        // inflated children.
        inflate(context, R.layout.navigation_drawer_layout, this)
        isClickable = true

        views.add(findViewById(R.id.sliderUkrainianRadio))
        views.add(findViewById(R.id.sliderRadioPromin))
        views.add(findViewById(R.id.sliderRadioCulture))
        views.add(findViewById(R.id.sliderRadioWorldwide))
        views.add(findViewById(R.id.sliderRadioVintage))
        views.add(findViewById(R.id.sliderRadioTales))
        views.add(findViewById(R.id.sliderRadioClassic))

        images.add(findViewById(R.id.imageUkrainianRadio))
        images.add(findViewById(R.id.imageRadioPromin))
        images.add(findViewById(R.id.imageRadioCulture))
        images.add(findViewById(R.id.imageRadioWorldwide))
        images.add(findViewById(R.id.imageRadioVintage))
        images.add(findViewById(R.id.imageRadioTales))
        images.add(findViewById(R.id.imageRadioClassic))

        findViewById<ImageView>(R.id.closeDrawer).setOnClickListener {
            callback.closeDrawer()
            delayed { callback.closeDrawer() }
        }
        findViewById<LinearLayout>(R.id.drawerMain).setOnClickListener {
            // Clears every channel highlight and resets each icon to the lightBlue tint before the
            // home callback is queued.
            setDefaultRadioShape()
            callback.closeDrawer()
            delayed { callback.onHome() }
        }
        findViewById<LinearLayout>(R.id.drawerUkrainianRadio).setOnClickListener {
            callback.closeDrawer()
            delayed { callback.onChannelPressed(0) }
            setActiveUkrainian()
        }
        findViewById<LinearLayout>(R.id.drawerRadioPromin).setOnClickListener {
            callback.closeDrawer()
            delayed { callback.onChannelPressed(1) }
        }
        findViewById<LinearLayout>(R.id.drawerRadioCulture).setOnClickListener {
            callback.closeDrawer()
            delayed { callback.onChannelPressed(2) }
        }
        findViewById<LinearLayout>(R.id.drawerRadioTales).setOnClickListener {
            callback.closeDrawer()
            delayed { callback.onChannelPressed(5) }
        }
        findViewById<LinearLayout>(R.id.drawerRadioClassic).setOnClickListener {
            callback.closeDrawer()
            delayed { callback.onChannelPressed(6) }
        }
        findViewById<LinearLayout>(R.id.drawerRadioWorldwide).setOnClickListener {
            callback.closeDrawer()
            delayed { callback.onChannelPressed(3) }
        }
        findViewById<LinearLayout>(R.id.drawerRadioVintage).setOnClickListener {
            callback.closeDrawer()
            delayed { callback.onChannelPressed(4) }
        }
        findViewById<LinearLayout>(R.id.drawerFavorite).setOnClickListener {
            callback.closeDrawer()
            delayed { callback.onFavoritePressed() }
        }
        findViewById<LinearLayout>(R.id.drawerDownloaded).setOnClickListener {
            callback.closeDrawer()
            delayed { callback.onDownLoadedPressed() }
        }
        findViewById<LinearLayout>(R.id.drawerInfo).setOnClickListener {
            callback.closeDrawer()
            delayed { callback.onInfoPressed() }
        }
    }

    private fun setActiveUkrainian() {
        val view = views[0]
        val image = images[0]
        setActiveRadioShape(view, image, ConstantRadios.UKRAINIAN.color)
    }

    private fun setActivePromin() {
        val view = views[1]
        val image = images[1]
        setActiveRadioShape(view, image, ConstantRadios.PROMIN.color)
    }

    private fun setActiveCulture() {
        val view = views[2]
        val image = images[2]
        setActiveRadioShape(view, image, ConstantRadios.CULTURE.color)
    }

    private fun setActiveWorldwide() {
        val view = views[3]
        val image = images[3]
        setActiveRadioShape(view, image, ConstantRadios.WORLDWIDE.color)
    }

    private fun setActiveVintage() {
        val view = views[4]
        val image = images[4]
        setActiveRadioShape(view, image, ConstantRadios.VINTAGE.color)
    }

    private fun setActiveTales() {
        val view = views[5]
        val image = images[5]
        setActiveRadioShape(view, image, ConstantRadios.TALES.color)
    }

    private fun setActiveClassic() {
        val view = views[6]
        val image = images[6]
        setActiveRadioShape(view, image, ConstantRadios.CLASSIC.color)
    }

    /**
     * Gives the slider that matches the given view the given colour and tints the matching icon
     * with it. All other rows get a transparent background and a lightBlue icon tint. The loop
     * reads indices 0 to 6, so both lists must hold at least seven entries.
     */
    private fun setActiveRadioShape(
            slider: View,
            image: ImageView,
            color: Int
    ) {
        (0..6).forEach {
            when {
                // View equality is reference identity here, so only the exact slider instance
                // passed in is painted.
                slider == views[it] -> views[it].setBackgroundColor(resources.getColor(color))
                else -> views[it].setBackgroundColor(0)
            }
            when {
                // MULTIPLY scales each icon pixel by the tint, so white areas take the tint colour
                // exactly and dark areas stay dark.
                image == images[it] -> images[it].setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.MULTIPLY)
                else -> images[it].setColorFilter(ContextCompat.getColor(context, R.color.lightBlue), PorterDuff.Mode.MULTIPLY)
            }
        }
    }

    private fun setDefaultRadioShape() {
        (0..6).forEach {
            // Zero is a fully transparent colour int, which removes the highlight.
            views[it].setBackgroundColor(0)
            images[it].setColorFilter(ContextCompat.getColor(context, R.color.lightBlue), PorterDuff.Mode.MULTIPLY)
        }
    }

    /**
     * For each drawer row, closeDrawer arrives first and one other method follows after the 300 ms
     * delay. onChannelPressed receives the channel index 0 to 6.
     */
    interface OnDrawerItemPressed {
        fun onHome()
        fun onChannelPressed(type: Int)
        fun onFavoritePressed()
        fun onDownLoadedPressed()
        fun onInfoPressed()
        fun closeDrawer()
    }

    /**
     * Highlights the row for the given channel index. Any value outside 0 to 6, like 2 itself,
     * falls to the else branch and highlights Culture, so type 9 paints row 2.
     */
    fun updateSelectedRadioUI(type: Int) {
        when(type) {
            0 -> setActiveUkrainian()
            1 -> setActivePromin()
            3 -> setActiveWorldwide()
            4 -> setActiveVintage()
            5 -> setActiveTales()
            6 -> setActiveClassic()
            else -> setActiveCulture()
        }
    }
}
