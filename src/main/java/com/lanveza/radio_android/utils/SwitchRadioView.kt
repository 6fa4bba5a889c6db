/*
 * Shows station images as a three-slot carousel inside a RelativeLayout: an enlarged center view
 * on top, with one view on the left and one on the right. The images list holds the slot order,
 * with index 0 in the center, 1 on the left and 2 on the right. Every rotation animates the three
 * views between those slots and then reorders the list to match. Horizontal swipes in onTouchEvent
 * call animateLeft or animateRight, which also report the new center to the Listener, while
 * adjustUI rotates silently through left and right to match a stream type.
 */
@file:JvmName("SwitchRadioViewKt")

package com.lanveza.radio_android.utils

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout

import com.lanveza.radio_android.App
import com.lanveza.radio_android.R
import com.lanveza.radio_android.extensions.dpToPx
import com.lanveza.radio_android.extensions.loadAvatar
import com.lanveza.radio_android.model.StreamsDetails

import de.hdodenhof.circleimageview.CircleImageView

import kotlin.math.abs

class SwitchRadioView : RelativeLayout {

    /**
     * Slot order shared by every rotation: index 0 is centered, 1 is left and 2 is right.
     * Rotations read and rewrite only the first three entries.
     */
    private val images = ArrayList<CircleImageView>()

    /**
     * X of the last ACTION_DOWN in view pixels; onTouchEvent compares the ACTION_UP position
     * against it.
     */
    private var originX: Float = 0f
    /**
     * Cleared when a swipe starts a rotation and set again ANIMATION_DURATION after each handled
     * ACTION_UP. Rotations read slot positions from the views' current x and y, so this gate keeps
     * a new swipe from reading positions of views still moving.
     */
    var isSwipeEnabled = true

    var listener: Listener? = null

    private lateinit var viewBeam: CircleImageView
    private lateinit var viewUkrainian: CircleImageView
    private lateinit var viewCulture: CircleImageView
    private lateinit var viewWorldwide: CircleImageView
    private lateinit var viewVintage: CircleImageView

    interface Listener {
        fun onBeamFocused()
        fun onUkrainianFocused()
        fun onCultureFocused()
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    /**
     * Builds the three slot views at the same size (142 passed through dpToPx) with the same
     * border. The center view starts at scale 1.3 and z 2, so it sits enlarged above the side
     * views, the same scale and z each rotation gives the new center.
     */
    private fun init() {
        inflate(context, R.layout.radio_animation, this)
        val r = context.resources
        viewBeam = CircleImageView(context)
        viewBeam.layoutParams = LayoutParams(dpToPx(142f).toInt(), dpToPx(142f).toInt()).also {
            it.addRule(CENTER_IN_PARENT)
        }
        viewBeam.borderColor = r.getColor(R.color.darkestBlueOpaque_80)
        viewBeam.borderWidth = dpToPx(3f).toInt()

        viewUkrainian = CircleImageView(context)
        viewUkrainian.layoutParams = LayoutParams(dpToPx(142f).toInt(), dpToPx(142f).toInt()).also {
            it.addRule(ALIGN_PARENT_LEFT)
            it.addRule(CENTER_VERTICAL)
        }
        viewUkrainian.borderColor = r.getColor(R.color.darkestBlueOpaque_80)
        viewUkrainian.borderWidth = dpToPx(3f).toInt()

        viewCulture = CircleImageView(context)
        viewCulture.layoutParams = LayoutParams(dpToPx(142f).toInt(), dpToPx(142f).toInt()).also {
            it.addRule(ALIGN_PARENT_RIGHT)
            it.addRule(CENTER_VERTICAL)
        }

        viewCulture.borderColor = r.getColor(R.color.darkestBlueOpaque_80)
        viewCulture.borderWidth = dpToPx(3f).toInt()

        // These two views get no layout rules of their own and are never moved by a rotation.
        viewWorldwide = CircleImageView(context)
        viewVintage = CircleImageView(context)

        viewBeam.animate().scaleX(1.3f).scaleY(1.3f).setDuration(10).start()

        addView(viewBeam)
        addView(viewUkrainian)
        addView(viewCulture)
        addView(viewWorldwide)
        addView(viewVintage)

        images.add(viewBeam)
        images.add(viewUkrainian)
        images.add(viewCulture)
        images.add(viewWorldwide)
        images.add(viewVintage)

        viewBeam.z = 2f
    }

    /**
     * pull from
     *
     * ukrainian      promin            culture
     * 0 -------     |    ----------    -----
     * 1 -----      |     -------     -------
     * 2 ---      |      -----     -----------
     *
     */
    private fun animateLeft() {

        // Targets are read from the other views' current x and y at call time, so the three moves
        // form a cycle: center goes to left, left goes to right and right goes to center.
        images[0].animate().x(images[1].x)
                .y(images[1].y)
                .scaleX(1f)
                .scaleY(1f)
                .setListener(object : RadioAnimatorListener() {
                    override fun onAnimationStart(animation: Animator) {
                        images[0].z = 1f
                    }
                })
                .setDuration(ANIMATION_DURATION)
                .start()

        images[1].animate().x(images[2].x)
                .y(images[2].y)
                .setListener(object : RadioAnimatorListener() {
                    override fun onAnimationStart(animation: Animator) {
                        images[1].z = 0f
                    }
                })
                .setDuration(ANIMATION_DURATION)
                .start()

        images[2].animate().x(images[0].x)
                .y(images[0].y)
                .setListener(object : RadioAnimatorListener() {
                    override fun onAnimationStart(animation: Animator) {
                        images[2].z = 2f
                    }
                })
                .scaleX(1.3f)
                .scaleY(1.3f)
                .setDuration(ANIMATION_DURATION)
                .start()

        // Reorders the list to mirror the new slots; for example [beam, ukrainian, culture]
        // becomes [culture, beam, ukrainian], which puts culture in the center.
        val temp = ArrayList<CircleImageView>()
        temp.add(images[2])
        temp.add(images[0])
        temp.add(images[1])
        images.clear()
        images.addAll(temp)
        // Only the swipe-driven rotations notify the listener; the left and right rotations used
        // by adjustUI do not.
        notifyListener(images[0])
    }

    /**
     * Matches the centered view by identity; the worldwide and vintage views also map to
     * onCultureFocused, and with no listener set nothing is called.
     */
    private fun notifyListener(view: CircleImageView) {
        when {
            view == viewBeam -> listener?.onBeamFocused()
            view == viewUkrainian -> listener?.onUkrainianFocused()
            view == viewCulture -> listener?.onCultureFocused()
            view == viewWorldwide -> listener?.onCultureFocused()
            view == viewVintage -> listener?.onCultureFocused()
        }
    }

    private fun getCurrentRadioView(): View = images[0]

    /**
     * Does nothing when App.nowPlaying is null.
     */
    fun adjustUI() {
        App.nowPlaying?.let {
            adjustUI(it.type)
        }
    }

    /**
     * Rotates at most once to center the view for the given type: 1 centers beam, 0 centers
     * ukrainian and 2 centers culture. Any other value, null included, does nothing, and so does a
     * type whose view is already centered. Rotations keep the cyclic order beam, ukrainian,
     * culture, so one step is enough; for example, type 0 with beam centered calls right, and
     * [beam, ukrainian, culture] becomes [ukrainian, culture, beam].
     */
    fun adjustUI(type: Int? ) {
        val currentRadio = getCurrentRadioView()

        when (type) {
            1 -> {
                if (currentRadio == viewCulture) {
                    right()
                } else if (currentRadio == viewUkrainian) {
                    left()
                }
            }

            0 -> {
                if (currentRadio == viewBeam) {
                    right()
                } else if (currentRadio == viewCulture) {
                    left()
                }
            }

            2 -> {
                if (currentRadio == viewBeam) {
                    left()
                } else if (currentRadio == viewUkrainian) {
                    right()
                }
            }
        }
    }


    /**
     * pull from
     *
     * 0 ---     |     -------     --------
     * 1 -----    |    ----------    -----
     * 2 -------  |    -----------    ---
     *
     */
    private fun animateRight() {

        // Mirrors animateLeft: the left view moves to center and grows to 1.3, the right view
        // moves to left, and the center view moves to right and shrinks to 1. Here z is set at
        // once instead of in an animator listener.
        images[1].animate().x(images[0].x).y(images[0].y).scaleX(1.3f).scaleY(1.3f).setDuration(ANIMATION_DURATION).start()
        images[2].animate().x(images[1].x).y(images[1].y).setDuration(ANIMATION_DURATION).start()
        images[0].animate().x(images[2].x).y(images[2].y).scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION).start()

        images[0].z = 1f
        images[1].z = 2f
        images[2].z = 0f

        // For example, [beam, ukrainian, culture] becomes [ukrainian, culture, beam], which puts
        // ukrainian in the center.
        val temp = ArrayList<CircleImageView>()
        temp.add(images[1])
        temp.add(images[2])
        temp.add(images[0])
        images.clear()
        images.addAll(temp)

        notifyListener(images[0])
    }

    /**
     * Same movement, z changes and reordering as animateLeft, but without notifying the listener.
     */
    private fun left() {
        images[0].animate().x(images[1].x)
                .y(images[1].y)
                .scaleX(1f)
                .scaleY(1f)
                .setListener(object : RadioAnimatorListener() {
                    override fun onAnimationStart(animation: Animator) {
                        images[0].z = 1f
                    }
                })
                 .setDuration(ANIMATION_DURATION)
                .start()

        images[1].animate().x(images[2].x)
                .y(images[2].y)
                .setListener(object : RadioAnimatorListener() {
                    override fun onAnimationStart(animation: Animator) {
                        images[1].z = 0f
                    }
                })
                .setDuration(ANIMATION_DURATION)
                .start()
        
        images[2].animate().x(images[0].x)
                .y(images[0].y)
                .setListener(object : RadioAnimatorListener() {
                    override fun onAnimationStart(animation: Animator) {
                        images[2].z = 2f

                    }
                })
                .scaleX(1.3f)
                .scaleY(1.3f)
                .setDuration(ANIMATION_DURATION)
                .start()

        val temp = ArrayList<CircleImageView>()
        temp.add(images[2])
        temp.add(images[0])
        temp.add(images[1])
        images.clear()
        images.addAll(temp)
    }

    /**
     * Same as animateRight, but without notifying the listener.
     */
    private fun right() {
        images[1].animate().x(images[0].x).y(images[0].y).scaleX(1.3f).scaleY(1.3f).setDuration(ANIMATION_DURATION).start()
        images[2].animate().x(images[1].x).y(images[1].y).setDuration(ANIMATION_DURATION).start()
        images[0].animate().x(images[2].x).y(images[2].y).scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION).start()

        images[0].z = 1f
        images[1].z = 2f
        images[2].z = 0f

        val temp = ArrayList<CircleImageView>()
        temp.add(images[1])
        temp.add(images[2])
        temp.add(images[0])
        images.clear()
        images.addAll(temp)
    }

    /**
     * Always returns true so the view keeps receiving the rest of the gesture after ACTION_DOWN.
     * On ACTION_UP, a horizontal travel of more than 100 pixels from originX starts a rotation.
     * For example, a finger going down at 400 and up at 250 gives diff 150 and calls animateLeft,
     * pulling the right view to center; a travel of 100 or less does nothing.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val action = event?.actionMasked
        val currentX = event?.x!!

        // These are computed on every event but used only on ACTION_UP; on ACTION_DOWN they still
        // compare against the previous gesture's origin.
        val needsToPullLeft = originX>currentX
        val needsToPullRight = originX<currentX
        val diff = abs(originX-currentX)

        if (action != null
                && action == MotionEvent.ACTION_DOWN) {
            setOriginX(event)
        }

        if (action != null
                && action == MotionEvent.ACTION_UP
                && isSwipeEnabled) {
            if (needsToPullLeft) {
                if (diff>100) {
                    animateLeft()
                    isSwipeEnabled = false
                }
            }
            if (needsToPullRight) {
                if (diff>100) {
                    animateRight()
                    isSwipeEnabled = false
                }
            }
            // Scheduled on every handled ACTION_UP, even when no rotation started, and re-enables
            // swiping once the 300 ms animations have had time to finish.
            postDelayed({ isSwipeEnabled = true }, ANIMATION_DURATION)
        }

        return true
    }

    private fun setOriginX(event: MotionEvent) {
        originX = event.x
    }



    /**
     * Only the three slot views receive images; a null details object passes null image values
     * through the safe calls.
     */
    fun setChannelDetails(details: StreamsDetails?) {
        viewBeam.loadAvatar(details?.promin?.image)
        viewUkrainian.loadAvatar(details?.ukrainian?.image)
        viewCulture.loadAvatar(details?.culture?.image)
    }


}

/**
 * Duration in milliseconds for every rotation and for the swipe lockout in onTouchEvent.
 */
internal const val ANIMATION_DURATION = 300L
