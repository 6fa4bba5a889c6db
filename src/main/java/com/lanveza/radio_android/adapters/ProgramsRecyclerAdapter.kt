/*
 * Shows a list of radio programs in a RecyclerView, filters it by a text query, and turns programs
 * into PodCast objects for playback. replaceItems and addItems fill the full list programs, while
 * filteredPrograms holds what is displayed; the two are the same object until a filter result
 * replaces filteredPrograms. Rows use one of two layouts chosen by radioId. Regular rows report
 * the program id through onItemPressedCallback. Tales and classic rows convert the tapped program
 * and the whole unfiltered list to PodCast and pass both to launchRadio. The top-level extensions
 * wrap a Programs as a PodCast whose properties read from it.
 */
@file:JvmName("ProgramsRecyclerAdapterKt")

package com.lanveza.radio_android.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanveza.radio_android.R
import com.lanveza.radio_android.extensions.loadAvatarWithRoundedCorners
import com.lanveza.radio_android.extensions.removeHtmlTags
import com.lanveza.radio_android.model.ConstantRadios
import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.model.Programs
import com.lanveza.radio_android.utils.BaseViewHolder

import java.util.Locale

import kotlin.TypeCastException

class ProgramsRecyclerAdapter(
    private val radioId: String,
    private val launchRadio: (PodCast, ArrayList<PodCast>) -> Unit
) :
    RecyclerView.Adapter<BaseViewHolder>(),
    Filterable {

    /**
     * getItemViewType returns only this value or VIEW_TYPE_TALES_AND_CLASSIC; onCreateViewHolder
     * inflates the progress row for any other type.
     */
    private val VIEW_TYPE_CONTENT = 1020
    private val VIEW_TYPE_TALES_AND_CLASSIC = 1022
    private val VIEW_TYPE_PROGRESS = 1021
    /**
     * Full, unfiltered list. getItems returns this same instance rather than a copy.
     */
    private var programs = ArrayList<Programs>()
    /**
     * Rows actually displayed. Identity with programs is how addItems tells that no filter is
     * applied.
     */
    private var filteredPrograms = ArrayList<Programs>()
    /**
     * Set in onAttachedToRecyclerView, so publishResults needs the adapter attached before a
     * filter result arrives.
     */
    private lateinit var rv: RecyclerView
    var onItemPressedCallback: OnItemPressedCallback? = null

    interface OnItemPressedCallback {
        fun onItemPressed(id: String)
    }

    /**
     * Points filteredPrograms at programs so the unfiltered view shows every item and later
     * addItems calls send insert notifications.
     */
    fun replaceItems(programsList: List<Programs>) {
        programs = ArrayList()
        filteredPrograms = ArrayList()
        programs.addAll(programsList)
        filteredPrograms = programs
        notifyDataSetChanged()
    }

    /**
     * Always appends to the full list, whether or not a filter is active.
     */
    fun addItems(programs: List<Programs>) {
        val lastSize = this.programs.size
        this.programs.addAll(programs)
        // The range starts at the old size. For example, 10 existing plus 5 new notifies positions
        // 10 to 14. A filtered list is left as shown; the new rows reach it when it is filtered
        // again.
        if (filteredPrograms === this.programs) notifyItemRangeInserted(lastSize, programs.size)
    }

    fun getItems() = programs

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        rv = recyclerView
    }

    override fun getItemCount() = filteredPrograms.size

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Filter runs this off the main thread. The query is trimmed and lowercased and then
             * matched against lowercased description, title and hosts. For example, "  Jazz "
             * becomes "jazz" and matches a title "Late Jazz". An empty query matches every
             * program. A null field reached by the check throws a NullPointerException.
             */
            override fun performFiltering(constraint: CharSequence): FilterResults? {

                val sequence = constraint.toString()
                val filterResults = FilterResults()
                val list = ArrayList<Programs>()



                for (i in programs.indices) {
                    if (        programs[i].descr!!.lowercase(Locale.getDefault()).contains(sequence.lowercase(Locale.getDefault()).trim()) ||
                                programs[i].descr!!.contains(sequence.lowercase(Locale.getDefault()).trim()) ||
                                programs[i].title!!.lowercase(Locale.getDefault()).contains(sequence.lowercase(Locale.getDefault()).trim()) ||
                                programs[i].title!!.contains(sequence.lowercase(Locale.getDefault()).trim()) ||
                                programs[i].hosts!!.lowercase(Locale.getDefault()).contains(sequence.lowercase(Locale.getDefault()).trim()) ||
                                programs[i].hosts!!.contains(sequence.lowercase(Locale.getDefault()).trim())
                    ) {
                        list.add(programs[i])
                    }
                }
                filterResults.values = list
                filterResults.count = list.size

                return filterResults
            }

            /**
             * Runs on the main thread and replaces filteredPrograms with the new list. This breaks
             * the alias with programs, so addItems stops notifying until replaceItems runs again.
             * The view pool is cleared before a full refresh.
             */
            override fun publishResults(
                constraint: CharSequence,
                results: FilterResults
            ) {

                try {
                    if (results.values != null) {
                        filteredPrograms = results.values as ArrayList<Programs>
                        rv.recycledViewPool.clear()
                        notifyDataSetChanged()
                    }
                } catch (e: TypeCastException) {
                    Log.d("TAG",e.toString())
                }
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_TALES_AND_CLASSIC -> {
                ViewHolderContentTalesAndClassic(inflater.inflate(R.layout.tales_program_row, parent, false))
            }
            VIEW_TYPE_CONTENT -> {
                ViewHolderContent(inflater.inflate(R.layout.programs_row, parent, false))
            }
            else -> ViewHolderProgress(
                inflater.inflate(
                    R.layout.progress_row,
                    parent,
                    false
                )
            )
        }
    }

    /**
     * Binds from filteredPrograms, so positions refer to the filtered rows.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_CONTENT -> {
                val programs = filteredPrograms[position]
                with(holder as ViewHolderContent) {
                    photo.loadAvatarWithRoundedCorners(programs.image, 8f)
                    name.text = programs.title
                    this.itemView.setOnClickListener {
                        // Throws a NullPointerException on tap if the program has no id.
                        onItemPressedCallback?.onItemPressed(programs.id!!)
                    }
                }
            }
            VIEW_TYPE_TALES_AND_CLASSIC -> {
                val programs = filteredPrograms[position]
                with(holder as ViewHolderContentTalesAndClassic) {

                    photo.loadAvatarWithRoundedCorners(programs.image, 8f)
                    name.text = programs.title
                    description.text = programs.shortDescription
                    this.itemView.setOnClickListener {
                        // The qualified name reaches the adapter's full list, because the local
                        // programs shadows it. The player therefore gets every loaded program, not
                        // just the filtered ones.
                        launchRadio.invoke(convertItem(programs), convertItems(this@ProgramsRecyclerAdapter.programs))
                    }
                }
            }
            VIEW_TYPE_PROGRESS -> {
                with(holder as ViewHolderProgress) {

                }
            }
        }
    }
    /**
     * Copies the display fields. Both descr and short take the HTML-stripped description.
     * timeStart is always null.
     */
    private fun convertItem(item: Programs): PodCast {
        return PodCast().apply {
            link = item.link
            descr = removeHtmlTags(item.descr)
            image = item.image
            episodeID = item.id
            title = item.title
            thumb = item.thumb
            timeStart = null
            short = removeHtmlTags(item.descr)
        }
    }
    /**
     * Applies the same mapping as convertItem to each element and keeps the input order.
     */
    private fun convertItems(items: ArrayList<Programs>): ArrayList<PodCast> {
        val list = ArrayList<PodCast>()
        for (i in items.indices) {
            list.add(PodCast().apply {
                link = items[i].link
                descr = removeHtmlTags(items[i].descr)
                image = items[i].image
                episodeID = items[i].id
                title = items[i].title
                thumb = items[i].thumb
                timeStart = null
                short = removeHtmlTags(items[i].descr)
            })
        }
        return list
    }
    /**
     * Depends only on radioId, so every position in one adapter gets the same layout.
     */
    override fun getItemViewType(position: Int) = when {
        radioId == ConstantRadios.TALES.id || radioId == ConstantRadios.CLASSIC.id -> VIEW_TYPE_TALES_AND_CLASSIC
        else -> VIEW_TYPE_CONTENT
    }


    inner class ViewHolderContent(view: View) : BaseViewHolder(view) {
        val photo: ImageView = view.findViewById(R.id.photo)
        val name: TextView = view.findViewById(R.id.name)
    }

    /**
     * Same as ViewHolderContent plus a description view, which is filled from shortDescription.
     */
    inner class ViewHolderContentTalesAndClassic(view: View) : BaseViewHolder(view) {
        val photo: ImageView = view.findViewById(R.id.photo)
        val name: TextView = view.findViewById(R.id.name)
        val description: TextView = view.findViewById(R.id.description)
    }

    inner class ViewHolderProgress(view: View) : BaseViewHolder(view) {
        val progress: ProgressBar = view.findViewById(R.id.progress)
    }
}

/**
 * Returns an anonymous PodCast subclass rather than a copy. Its title, link, descr, image and
 * short getters read the receiver each time, so later changes to the Programs show through. Writes
 * to these properties are discarded. Unlike convertItem, short comes from shortDescription, and
 * descr keeps its HTML.
 */
fun Programs.toPodCast(): PodCast {
    return object : PodCast() {
        override var title: String?
            get() = this@toPodCast.title
            set(value) {}

        override var link: String?
            get() = this@toPodCast.link
            set(value) {}

        override var descr: String?
            get() = this@toPodCast.descr
            set(value) {}

        override var image: String?
            get() = this@toPodCast.image
            set(value) {}

        override var short: String?
            get() = this@toPodCast.shortDescription
            set(value) {}

    }
}

/**
 * Wraps each program with toPodCast in list order and returns a new ArrayList.
 */
fun ArrayList<Programs>.toPodCastList(): ArrayList<PodCast> {
    val list = ArrayList<PodCast>()
    list.addAll(map {
        it.toPodCast()
    })
    return list
}
