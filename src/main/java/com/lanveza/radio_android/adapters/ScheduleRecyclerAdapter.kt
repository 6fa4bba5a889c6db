/*
 * Shows one day of a station's programme in a RecyclerView: a header row of three day tabs at
 * position 0, then one row per schedule entry. Callers fill yesterdaySchedule, todaySchedule and
 * tomorrowSchedule, choose a day with setScheduleDay, then call syncSchedule, which copies that
 * day's list into the shown list and refreshes. Tapping a header tab changes the day and resyncs
 * from inside the adapter. Each entry row is styled by comparing its start and end times with the
 * current clock, and taps are passed to onItemPressedCallback with the entry's index in the shown
 * list.
 */
@file:JvmName("ScheduleRecyclerAdapterKt")

package com.lanveza.radio_android.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanveza.radio_android.R
import com.lanveza.radio_android.extensions.loadAvatar
import com.lanveza.radio_android.extensions.loadAvatarWithRoundedCorners
import com.lanveza.radio_android.extensions.writeTime
import com.lanveza.radio_android.model.Schedule
import com.lanveza.radio_android.utils.BaseViewHolder
import com.lanveza.radio_android.utils.ScheduleDay
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * backgroundColor is the accent colour for the selected tab's text, the on-air photo border, the
 * dot tint and the live label.
 */
class ScheduleRecyclerAdapter(
    private val radioId: String,
    val backgroundColor: Int
) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * When this is null, taps do nothing, because every call on it uses a safe call.
     */
    var onItemPressedCallback: OnItemPressedCallback? = null

    /**
     * The three per-day source lists are filled from outside; the adapter only reads them in
     * syncSchedule and never changes them.
     */
    val yesterdaySchedule: ArrayList<Schedule> = arrayListOf()
    val todaySchedule: ArrayList<Schedule> = arrayListOf()
    val tomorrowSchedule: ArrayList<Schedule> = arrayListOf()
    /**
     * Holds the header tab views that setActiveShape restyles. Each new ViewHolderHeader adds
     * three entries, so the list only grows.
     */
    private val scheduleItems: ArrayList<TextView> = arrayListOf()

    /**
     * This is the list actually shown: row n (n ≥ 1) displays schedule[n - 1].
     */
    private val schedule = arrayListOf<Schedule>()
    private var scheduleDay = ScheduleDay.TODAY

    /**
     * Call this after changing scheduleDay or any per-day list, because neither setScheduleDay nor
     * the lists refresh the view themselves.
     */
    fun syncSchedule() {
        when (scheduleDay) {
            ScheduleDay.YESTERDAY -> {
                addSchedule(yesterdaySchedule)
            }
            ScheduleDay.TODAY -> {
                addSchedule(todaySchedule)
            }
            ScheduleDay.TOMORROW -> {
                addSchedule(tomorrowSchedule)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * It replaces the contents rather than appending, so switching days never mixes entries from
     * two days.
     */
    private fun addSchedule(schedule: List<Schedule>) {
        this.schedule.clear()
        this.schedule.addAll(schedule)
        notifyDataSetChanged()
    }

    fun updateItems() {
        notifyDataSetChanged()
    }

    /**
     * Returns the backing list itself, so its indices match the position passed to onItemPressed.
     */
    fun getItems(): ArrayList<Schedule> {
        return schedule
    }

    fun getScheduleDay(): ScheduleDay {
        return scheduleDay
    }

    /**
     * Only stores the day; the rows change after the next syncSchedule.
     */
    fun setScheduleDay(scheduleDay: ScheduleDay) {
        this.scheduleDay = scheduleDay
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.schedule_header_row, parent, false)
                ViewHolderHeader(view)
            }
            // schedule entry row
            VIEW_TYPE_CONTENT -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.schedule_row, parent, false)
                ViewHolderContent(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.progress_row, parent, false)
                ViewHolderProgress(view)
            }
        }
    }

    /**
     * The extra one is the header row, so an empty day still reports one row and shows its tabs.
     */
    override fun getItemCount(): Int {
        return schedule.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> VIEW_TYPE_HEADER
            else -> VIEW_TYPE_CONTENT
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val context = holder.itemView.context
        // With every holder non-recyclable, each bind gets a freshly inflated row. State set by an
        // earlier bind, such as a hidden play icon, therefore cannot carry over to another entry.
        holder.setIsRecyclable(false)

        when (getItemViewType(position)) {
            VIEW_TYPE_CONTENT -> {
                holder as ViewHolderContent
                // Shifts past the header: position 3 shows schedule[2].
                val item = schedule[position - 1]
                holder.name.text = item.title
                holder.description.text = item.descr
                // Hides the play icon when the link is null, empty or equal to the single fixed
                // address checked here; otherwise the icon keeps its layout visibility.
                if (item.link.isNullOrEmpty() || item.link == "https://ukr.radio") {
                    holder.play.visibility = View.GONE
                }

                // An entry with a usable link reports isOnAir = false. An entry without one
                // reports only while it is on air, with isOnAir = true. Tapping a past or future
                // entry without a link does nothing.
                holder.itemView.setOnClickListener {
                    if (!item.link.isNullOrEmpty() && item.link != "https://ukr.radio") {
                        onItemPressedCallback?.onItemPressed(position - 1, false)
                    } else {
                        if (isItemOnAir(item.from, item.till)) {
                            onItemPressedCallback?.onItemPressed(position - 1, true)
                        }
                    }
                }

                when {
                    // The order matters: future first, then on air, else past. An entry whose from
                    // is null or empty fails both checks and gets the past styling. At 14:30, an
                    // entry from 15:00 to 16:00 is grey, one from 14:00 to 15:00 is on air, and
                    // one from 12:00 to 13:00 takes the else branch.
                    isFutureOnAir(item.from) -> {
                        holder.circlePhoto.visibility = View.GONE
                        holder.photo.visibility = View.VISIBLE
                        holder.photo.loadAvatarWithRoundedCorners(item.image, 24f)
                        holder.onAirView.visibility = View.GONE
                        holder.time.visibility = View.VISIBLE
                        holder.time.writeTime(item.from, item.till)
                        holder.background.setBackgroundColor(Color.TRANSPARENT)
                        holder.time.setTextColor(Color.GRAY)
                        holder.description.setTextColor(Color.GRAY)
                        holder.name.setTextColor(Color.GRAY)
                    }
                    // The on-air branch sets no name, description or time text colours, so those
                    // keep their layout values.
                    isItemOnAir(item.from, item.till) -> {
                        holder.photo.visibility = View.GONE
                        holder.circlePhoto.visibility = View.VISIBLE
                        holder.circlePhoto.loadAvatar(item.image)
                        holder.time.visibility = View.GONE
                        holder.onAirView.visibility = View.VISIBLE
                        holder.background.setBackgroundColor(context.resources.getColor(R.color.darkestBlue))
                        holder.circlePhoto.borderColor = backgroundColor
                        ImageViewCompat.setImageTintList(holder.dot, ColorStateList.valueOf(backgroundColor))
                        holder.live.setTextColor(backgroundColor)
                    }
                    else -> {
                        holder.circlePhoto.visibility = View.GONE
                        holder.photo.visibility = View.VISIBLE
                        holder.photo.loadAvatarWithRoundedCorners(item.image, 24f)
                        holder.onAirView.visibility = View.GONE
                        holder.time.visibility = View.VISIBLE
                        holder.time.writeTime(item.from, item.till)
                        holder.background.setBackgroundColor(Color.TRANSPARENT)
                    }
                }
            }
            VIEW_TYPE_HEADER -> {
                holder as ViewHolderHeader
                // Re-highlights the tab for the stored day on every header bind, including the
                // rebind that follows a tab tap.
                when (scheduleDay) {
                    ScheduleDay.YESTERDAY -> setActiveShape(context, holder.yesterday)
                    ScheduleDay.TODAY -> setActiveShape(context, holder.today)
                    ScheduleDay.TOMORROW -> setActiveShape(context, holder.tomorrow)
                }

                // Only the yesterday and tomorrow tabs get computed dates; the today tab keeps its
                // layout text.
                holder.yesterday.text = setDateTitle(-1)
                holder.yesterday.setOnClickListener {
                    // Highlights the tab at once. syncSchedule then rebinds the header, which
                    // highlights the same tab again from scheduleDay.
                    setActiveShape(context, holder.yesterday)
                    scheduleDay = ScheduleDay.YESTERDAY
                    syncSchedule()
                }

                holder.today.setOnClickListener {
                    setActiveShape(context, holder.today)
                    scheduleDay = ScheduleDay.TODAY
                    syncSchedule()
                }

                holder.tomorrow.text = setDateTitle(1)
                holder.tomorrow.setOnClickListener {
                    setActiveShape(context, holder.tomorrow)
                    scheduleDay = ScheduleDay.TOMORROW
                    syncSchedule()
                }
            }
            VIEW_TYPE_PROGRESS -> {
                holder as ViewHolderProgress
            }
        }
    }

    /**
     * Compares the given view with every registered tab by equality. The match gets the accent
     * text on the darkest blue background, and the others get the tab text colour on middle blue.
     * Resources.getFont exists only from API 26, so on older devices the fonts stay as in the
     * layout.
     */
    private fun setActiveShape(context: Context, item: TextView) {
        for (i in 0 until scheduleItems.size) {
            if (item == scheduleItems[i]) {
                scheduleItems[i].setTextColor(backgroundColor)
                scheduleItems[i].setBackgroundColor(context.resources.getColor(R.color.darkestBlue))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    scheduleItems[i].typeface = context.resources.getFont(R.font.montserrat_bold)
                }
            } else {
                scheduleItems[i].setTextColor(context.resources.getColor(R.color.scheduleTabsText))
                scheduleItems[i].setBackgroundColor(context.resources.getColor(R.color.middleBlue))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    scheduleItems[i].typeface = context.resources.getFont(R.font.montserrat_regular)
                }
            }
        }
    }

    inner class ViewHolderContent(view: View) : BaseViewHolder(view) {
        val photo: ImageView = view.findViewById(R.id.photo)
        val circlePhoto: CircleImageView = view.findViewById(R.id.circlePhoto)
        val time: TextView = view.findViewById(R.id.time)
        val name: TextView = view.findViewById(R.id.name)
        val play: ImageView = view.findViewById(R.id.playPause)
        val description: TextView = view.findViewById(R.id.description)
        val background: LinearLayout = view.findViewById(R.id.background)
        val onAirView: LinearLayout = view.findViewById(R.id.onAirView)
        val dot: ImageView = view.findViewById(R.id.dot)
        val live: TextView = view.findViewById(R.id.live)
    }

    inner class ViewHolderProgress(view: View) : BaseViewHolder(view) {
        val progress: ProgressBar = view.findViewById(R.id.progress)
    }

    inner class ViewHolderHeader(view: View) : BaseViewHolder(view) {
        val yesterday: TextView = view.findViewById(R.id.yesterday)
        val today: TextView = view.findViewById(R.id.today)
        val tomorrow: TextView = view.findViewById(R.id.tomorrow)

        /**
         * Registers this header's tabs so setActiveShape can style them. Because holders are not
         * recycled, each new header holder adds three more views, and earlier ones remain in the
         * list.
         */
        init {
            scheduleItems.add(yesterday)
            scheduleItems.add(today)
            scheduleItems.add(tomorrow)
        }
    }

    /**
     * Moves today's date by daysToAdd days and formats the weekday name plus day.month in
     * Ukrainian, then upper-cases the first letter. Calendar.add rolls the larger fields, so -1 on
     * 1 March gives the last day of February.
     */
    private fun setDateTitle(daysToAdd: Int): String {
        val calendar = Calendar.getInstance(Locale("uk"))
        calendar.add(Calendar.DAY_OF_YEAR, daysToAdd)

        val format = SimpleDateFormat("EEEE, dd.MM", Locale("uk")).format(calendar.time)
        return "${format.substring(0, 1).toUpperCase()}${format.substring(1)}"
    }

    /**
     * Both strings are parsed with the pattern yyyy-MM-dd HH:mm:ss in the default time zone. The
     * test is inclusive, start ≤ now ≤ finish, and a null or empty argument gives false. Text that
     * does not match the pattern makes parse throw ParseException.
     */
    private fun isItemOnAir(start: String?, finish: String?): Boolean {
        return if (!start.isNullOrEmpty() && !finish.isNullOrEmpty()) {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val now = Calendar.getInstance(Locale.getDefault()).time.time
            val dateStart = format.parse(start).time
            val dateFinish = format.parse(finish).time
            !(dateStart > now || now > dateFinish)
        } else {
            false
        }
    }

    /**
     * Returns true only when the start is strictly after now; the end time is not considered.
     */
    private fun isFutureOnAir(start: String?): Boolean {
        if (start.isNullOrEmpty()) return false

        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val now = Calendar.getInstance(Locale.getDefault()).time
        val dateNow = now.time
        Log.d("COMPARE", "$start -> $now")
        val dateStart = format.parse(start).time

        return dateNow < dateStart
    }

    /**
     * Within this adapter, only onItemPressed is ever called.
     */
    interface OnItemPressedCallback {
        fun onItemPressed(position: Int, isOnAir: Boolean)
        fun onUpdate()
        fun pickSchedule(day: ScheduleDay)
    }
}

const val VIEW_TYPE_HEADER = 10212

/**
 * onCreateViewHolder inflates the progress row for any view type other than header or content, and
 * onBindViewHolder binds nothing to it.
 */
const val VIEW_TYPE_PROGRESS = 1023
