/*
 * Shows five channel icons, each forwarding its tap to a callback, and animates the picked icon
 * larger and opaque while the rest shrink and fade. init inflates the layout and stores the icons
 * in the order that select's positions follow. select hands the matching icon to setRadio, which
 * animates every stored icon. The animations clear a shared press flag while they run, so taps
 * during a transition are dropped.
 */
package com.lanveza.radio_android.utils

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.lanveza.radio_android.R

class ChannelLabelsView : RelativeLayout {

    /**
     * Must be assigned before the first tap reaches a listener; reading a lateinit property that
     * was never set throws UninitializedPropertyAccessException.
     */
    lateinit var onChannelChangedCallback: OnChannelChangedCallback

    /**
     * Icons in index order 0 to 4, the same order select uses, so setRadio can compare each one
     * against its argument.
     */
    private val topViews: ArrayList<ImageView> = ArrayList()
    private val duration: Long = 150
    /**
     * Set false when any animation starts and true when any ends; the click listeners ignore taps
     * while it is false.
     */
    private var isPressEnabled = true

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        View.inflate(context, R.layout.channel_selection_animation_layout, this)

        topViews.add(findViewById(R.id.ukrainianRadio))
        topViews.add(findViewById(R.id.radioPromin))
        topViews.add(findViewById(R.id.radioCulture))
        topViews.add(findViewById(R.id.radioWorldwide))
        topViews.add(findViewById(R.id.radioVintage))

        findViewById<ImageView>(R.id.ukrainianRadio).setOnClickListener {
            if (isPressEnabled)
                onChannelChangedCallback.onUkrainianRadioPressed()
        }

        findViewById<ImageView>(R.id.radioPromin).setOnClickListener {
            if (isPressEnabled)
                onChannelChangedCallback.onRadioProminPressed()
        }

        findViewById<ImageView>(R.id.radioCulture).setOnClickListener {
            if (isPressEnabled)
                onChannelChangedCallback.onRadioCulturePressed()
        }

        findViewById<ImageView>(R.id.radioWorldwide).setOnClickListener {
            if (isPressEnabled)
                onChannelChangedCallback.onRadioWorldwidePressed()
        }

        findViewById<ImageView>(R.id.radioVintage).setOnClickListener {
            if (isPressEnabled)
                onChannelChangedCallback.onRadioVintagePressed()
        }
    }

    /**
     * Positions outside 0 to 4 match no branch and leave every icon as it was; select(2), for
     * example, enlarges radioCulture and fades the other four.
     */
    fun select(position: Int) {
        when (position) {
            0 -> setRadio(findViewById(R.id.ukrainianRadio))
            1 -> setRadio(findViewById(R.id.radioPromin))
            2 -> setRadio(findViewById(R.id.radioCulture))
            3 -> setRadio(findViewById(R.id.radioWorldwide))
            4 -> setRadio(findViewById(R.id.radioVintage))
        }
    }

    /**
     * Compares views by reference, so only the same instance stored in topViews gets the selected
     * look and every other icon is shrunk.
     */
    private fun setRadio(radio: ImageView) {
        for (i in 0 until topViews.size) {
            if (radio == topViews[i]) {
                setShapeSelected(topViews[i])
            } else {
                setShapeUnselected(topViews[i])
            }
        }
    }

    /**
     * Animates to 1.2 scale and full opacity over duration milliseconds, blocking taps while it
     * runs.
     */
    private fun setShapeSelected(view: ImageView) {
        view.animate()
            .scaleX(1.2f)
            .scaleY(1.2f)
            .alpha(1.0f)
            .setListener(object : RadioAnimatorListener() {
                override fun onAnimationStart(animation: Animator) {
                    isPressEnabled = false
                }

                override fun onAnimationEnd(animation: Animator) {
                    isPressEnabled = true
                }
            })
            .setDuration(duration).start()
    }

    /**
     * Animates to 0.9 scale and half opacity, with the same tap blocking as setShapeSelected.
     */
    private fun setShapeUnselected(view: ImageView) {
        view.animate()
            .scaleX(0.9f)
            .scaleY(0.9f)
            .alpha(0.5f)
            .setListener(object : RadioAnimatorListener() {
                override fun onAnimationStart(animation: Animator) {
                    isPressEnabled = false
                }

                override fun onAnimationEnd(animation: Animator) {
                    isPressEnabled = true
                }
            })
            .setDuration(duration).start()
    }


    /**
     * One method per icon, each called from the matching click listener in init.
     */
    interface OnChannelChangedCallback {
        fun onUkrainianRadioPressed()
        fun onRadioProminPressed()
        fun onRadioCulturePressed()
        fun onRadioWorldwidePressed()
        fun onRadioVintagePressed()
    }
}
