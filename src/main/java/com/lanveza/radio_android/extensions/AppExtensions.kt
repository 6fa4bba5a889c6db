/*
 * Kotlin extension helpers shared across the radio app's screens cover short toasts, Glide image
 * loading and conversion to bytes, a progress spinner overlay, time text formatting, icon and
 * visibility switches, keyboard control and HTML stripping. showProgress and hideProgress work
 * together through one fixed view id inside the activity's content frame. The station-aware text
 * and background helpers map the same integer type codes, 0 to 6, to per-station resources. The
 * date helpers use SimpleDateFormat without a locale, so they follow the device's default locale
 * and time zone.
 */
package com.lanveza.radio_android.extensions

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.lanveza.radio_android.App
import com.lanveza.radio_android.R
import java.io.ByteArrayOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

/**
 * Fixed id given to the spinner, so showProgress can detect an existing one and hideProgress can
 * find it; any other view in the content frame with this id would be treated as the spinner.
 */
private val progressBarID = 10

/**
 * Resolves the string resource and passes it to the String overload.
 */
fun Activity.toast(message: Int) = toast(getString(message))

fun Activity.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * Does nothing while the fragment is detached, because activity is then null.
 */
fun Fragment.toast(message: Int) {
    activity?.toast(message)
}

fun Fragment.toast(message: String) {
    activity?.toast(message)
}

/**
 * A null path skips the load, so the view keeps whatever image it already shows.
 */
fun ImageView.loadAvatar(path: String?) {
    path?.let {
        Glide.with(context).load(path).into(this)
    }
}

fun ImageView.loadAvatarWithRoundedCorners(path: String?, value: Float) {
    // Converts the radius from dp to pixels at the screen's density; for example, 8 dp at density
    // 2.0 gives 16 px, which is truncated to Int below.
    val radiusInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics)

    // A null or failing path shows the placeholder, and the center crop runs before rounding, so
    // the corners are cut from the final cropped image with no margin.
    Glide.with(context)
        .load(path)
        .apply(RequestOptions().placeholder(R.drawable.placeholder))
        .apply(RequestOptions().error(R.drawable.placeholder))
        .apply(
            RequestOptions().transforms(
                CenterCrop(),
                RoundedCornersTransformation(radiusInPx.toInt(), 0, RoundedCornersTransformation.CornerType.ALL)))
        .into(this)
}

fun SearchView.recolor() {
    // Looks up the SearchView's own search and close icons by id; either cast throws if its view
    // is missing.
    val searchIcon = findViewById(R.id.search_button) as ImageView
    val closeBtn = findViewById(R.id.search_close_btn) as ImageView

    // MULTIPLY tints the icon's pixels with the gray rather than replacing them with a solid
    // color.
    searchIcon.setColorFilter(ContextCompat.getColor(context, R.color.searchGray), PorterDuff.Mode.MULTIPLY)
    closeBtn.setColorFilter(ContextCompat.getColor(context, R.color.searchGray), PorterDuff.Mode.MULTIPLY)
}

/**
 * The dpToPx overloads differ only in receiver and return type: the Fragment and View versions
 * return Float, and the Activity version truncates to Int.
 */
fun Fragment.dpToPx(value: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context?.resources?.displayMetrics)
}

fun View.dpToPx(value: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics)
}

fun Activity.dpToPx(value: Float): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()
}

fun Activity.showProgress() {
    val parent = findViewById<ViewGroup>(android.R.id.content)
    // The early return keeps repeated calls from stacking more than one spinner.
    if (parent.findViewById<View>(progressBarID) != null) {
        return
    }

    val progressBar = ProgressBar(this)

    val params = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT)
    // Centers the spinner within the FrameLayout that hosts the activity's content.
    params.gravity = Gravity.CENTER

    progressBar.run {
        isIndeterminate = true
        layoutParams = params
        indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
        setBackgroundResource(R.drawable.progress_bg)
        // Inside run, the innermost receiver is the ProgressBar, so View.dpToPx applies; 5 dp at
        // density 3.0 gives 15 px of padding on each side.
        val padding = dpToPx(5f).toInt()
        setPadding(padding, padding, padding, padding)
        id = progressBarID
    }

    parent.addView(progressBar)
}

fun Activity.hideProgress() {
    val parent = findViewById<ViewGroup>(android.R.id.content)
    // With no spinner present it returns at once, so extra calls do nothing.
    val progressBarLayout = parent.findViewById<View>(progressBarID) ?: return
    parent.removeView(progressBarLayout)
}

fun TextView.writeTime(totalSeconds: Int?) {
    totalSeconds?.let {
        // Hours are dropped; 3725 seconds gives 3725 % 3600 / 60 = 2 minutes and 3725 % 60 = 5
        // seconds, shown as "02:05". A null value leaves the text unchanged.
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60

        this.text = String.format("%02d:%02d", minutes, seconds)
    }
}

/**
 * Both times must be present and non-blank; otherwise the text keeps its current value.
 */
fun TextView.writeTime(from: String?, till: String?) {
    if (from != null && !from.isNullOrBlank()) {
        if (till != null && !till.isNullOrBlank()) {
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            var fromDate: Date? = null
            var tillDate: Date? = null
            try {
                fromDate = formatter.parse(from)
                tillDate = formatter.parse(till)
            } catch (e: ParseException) {
                // Times in another form leave the text as it is, like missing ones.
                e.printStackTrace()
                return
            }

            // Only hour and minute survive, so a range that crosses midnight shows as "23:00 -
            // 01:00" with no day.
            val newFormatter = SimpleDateFormat("HH:mm")
            val fromString = newFormatter.format(fromDate)
            val tillString = newFormatter.format(tillDate)

            this.text = "$fromString - $tillString"
        }
    }
}

/**
 * Rewrites one full timestamp as day.month.year hour:minute; a null or blank value leaves the text
 * unchanged.
 */
fun TextView.writeTime(from: String?) {
    if (from != null && !from.isNullOrBlank()) {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var fromDate: Date? = null
        try {
            fromDate = formatter.parse(from)
        } catch (e: ParseException) {
            e.printStackTrace()
            return
        }

        val newFormatter = SimpleDateFormat("dd.MM.yyyy HH:mm")
        val fromString = newFormatter.format(fromDate)

        this.text = fromString
    }
}

fun TextView.writeTimeWithStationName(type: Int, from: String?) {
    // Picks the station name from the app-wide current type, not from the type argument; codes
    // outside 0 to 6 fall back to the name for 0.
    val stationName = when (App.currentType.value) {
        0 -> context.getString(R.string.ukrainian_radio)
        1 -> context.getString(R.string.radio_beam)
        2 -> context.getString(R.string.radio_culture)
        3 -> context.getString(R.string.radio_worldwide)
        4 -> context.getString(R.string.radio_vintage)
        5 -> context.getString(R.string.radio_tales)
        6 -> context.getString(R.string.radio_classic)
        else -> context.getString(R.string.ukrainian_radio)
    }

    // A null or blank time leaves the text unchanged, so the station name is not shown either.
    if (from != null && !from.isNullOrBlank()) {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var fromDate: Date? = null
        try {
            fromDate = formatter.parse(from)
        } catch (e: ParseException) {
            // A time in another form shows the name alone.
            e.printStackTrace()
            this.text = stationName
            return
        }

        val newFormatter = SimpleDateFormat("dd.MM.yyyy HH:mm")
        val fromString = newFormatter.format(fromDate)

        // Types 5 and 6 show the name alone; the others show the name and the formatted time in
        // parentheses.
        when (App.currentType.value) {
            5, 6 -> this.text = stationName
            else -> this.text = "($stationName $fromString)"
        }
    }
}

fun ImageView.updatePlayPauseIcSmall(playing: Boolean) {
    this.setImageResource(if (playing) R.drawable.ic_pause_small else R.drawable.ic_play_small)
}

fun ImageView.updatePlayPauseIcLarge(playing: Boolean) {
    this.setImageResource(if (playing) R.drawable.icon_pause_100x100px else R.drawable.icon_play_100x100px)
}

/**
 * A null array returns null, and decodeByteArray also returns null when the bytes are not a
 * decodable image.
 */
fun convertToBitmap(byteArray: ByteArray?): Bitmap? {
    return byteArray?.let {
        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
    }
}

/**
 * The callback gets PNG bytes of the loaded image or null when loading fails; Glide.with(this)
 * ties the request to the fragment's lifecycle.
 */
fun Fragment.downloadBitmap(image: String?, callback: (ByteArray?) -> Unit) {
    Glide.with(this)
        .asBitmap()
        .load(image)
        .into(object: SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                val stream = ByteArrayOutputStream()
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                resource.compress(Bitmap.CompressFormat.PNG, 100, stream)
                callback(stream.toByteArray())
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                callback(null)
            }
        })
}

/**
 * Clears both flags, so the icon neither looks enabled nor handles clicks.
 */
fun ImageView.disable() {
    this.isEnabled = false
    this.isClickable = false
}

fun ImageView.enable() {
    this.isEnabled = true
    this.isClickable = true
}

/**
 * hide uses GONE, which removes the view from layout, while invisible keeps its space.
 */
fun View.hide() = visible(false)

fun View.invisible() {
    this.visibility = View.INVISIBLE
}

/**
 * The animation starts from the current alpha, so a fade that is cut short continues from where it
 * stopped; visibility stays unchanged, and the faded view keeps its place in layout.
 */
fun View.fadeOut() {
    val fadeOut = ObjectAnimator.ofFloat(this, "alpha", this.alpha, 0f)
    fadeOut.duration = 300L
    fadeOut.start()
}

fun View.fadeIn() {
    val fadeIn = ObjectAnimator.ofFloat(this, "alpha", this.alpha, 1f)
    fadeIn.duration = 300L
    fadeIn.start()
}


fun View.show() = visible(true)

fun View.visible(flag: Boolean) {
    this.visibility = when(flag) {
        true -> View.VISIBLE
        false -> View.GONE
    }
}

/**
 * The marquee scrolls only for a selected single-line view, so setting isSelected starts it; it
 * repeats five times.
 */
fun TextView.ellipsizeMarquee() {
    ellipsize = TextUtils.TruncateAt.MARQUEE
    isSingleLine = true
    marqueeRepeatLimit = 5
    isSelected = true
}

fun ImageView.setIsFavoriteIcon(favorite: Boolean) {
    when(favorite) {
        true -> this.setImageResource(R.drawable.favorited)
        false -> this.setImageResource(R.drawable.add_favorite)
    }

}

fun ImageView.setIsDownloadedIcon(downloaded: Boolean) {
    when(downloaded) {
        true -> this.setImageResource(R.drawable.downloaded)
        false -> this.setImageResource(R.drawable.download)
    }

}


/**
 * Types 2, 5 and 6 share the culture shape; unknown types fall back to the same shape as type 0.
 */
fun View.setBackgroundShapeColor(type: Int) {
    when(type) {
        1 -> this.setBackgroundResource(R.drawable.beam_rounded_shape)
        5, 6, 2 -> this.setBackgroundResource(R.drawable.culture_rounded_shape)
        3 -> this.setBackgroundResource(R.drawable.worldwide_rounded_shape)
        4 -> this.setBackgroundResource(R.drawable.vintage_rounded_shape)
        0 -> this.setBackgroundResource(R.drawable.ukrainian_rounded_shape)
        else -> this.setBackgroundResource(R.drawable.ukrainian_rounded_shape)
    }
}

/**
 * Sets all four paddings, so left, top and right become 0.
 */
fun View.bottomPadding(padding: Int) {
    this.setPadding(0, 0, 0, padding)
}

fun View.bottomSheetBottomPadding() {
    // Reserves 50 dp at the bottom while something is playing and removes it otherwise.
    val bottomSheetPadding = if (App.nowPlaying.isPlaying) {
        50.dp().toInt()
    }
    else {
        0
    }
    bottomPadding(bottomSheetPadding)
}

/**
 * Formats with dots and then strips them, giving a compact yyyyMMdd string for the device's
 * current day.
 */
fun getToday(): String {
    val timeStamp: String = SimpleDateFormat("yyyy.MM.dd").format(Calendar.getInstance().time)

    return timeStamp.replace(".", "")
}

fun getTomorrow(): String {
    val calendar = Calendar.getInstance()
    // Adding to DAY_OF_YEAR rolls over month and year boundaries.
    calendar.add(Calendar.DAY_OF_YEAR, 1)
    val timeStamp: String = SimpleDateFormat("yyyy.MM.dd").format(calendar.time)

    return timeStamp.replace(".", "")
}

fun getYesterday(): String {
    val calendar = Calendar.getInstance()
    calendar.add(Calendar.DAY_OF_YEAR, -1)
    val timeStamp: String = SimpleDateFormat("yyyy.MM.dd").format(calendar.time)

    return timeStamp.replace(".", "")
}

fun Fragment.hideKeyboard() {
    // Does nothing when the fragment has no view or no activity.
    view?.let { activity?.hideKeyboard(it) }
}

fun Fragment.showKeyboard() {
    view?.let { activity?.showKeyboard(it) }
}

fun Activity.hideKeyboard() {
    // When no view has focus, no request to hide the keyboard is made.
    if (currentFocus == null) {
        View(this)
    } else {
        currentFocus?.let { hideKeyboard(it) }
    }
}

fun Context.hideKeyboard(view: View) {
    val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    // Uses the given view's window token to close the soft keyboard, with no flags.
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun Context.showKeyboard(view: View) {
    val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    // toggleSoftInput switches the keyboard state, so it hides a keyboard that is already shown
    // instead of only showing one.
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
}

fun removeHtmlTags(html: String?): String {
    // Null input is treated as an empty string.
    val html = html?:""
    // When any angle bracket is present, the converted text loses its last character, such as the
    // trailing newline that "<p>Hi</p>" produces, leaving "Hi".
    val text = if ((html.contains("<")) || (html.contains(">")))
        SpannableStringBuilder(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT))
            .toString().dropLast(1)
    else SpannableStringBuilder(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT))
        .toString()
    LinkMovementMethod.getInstance()
    return text
}
