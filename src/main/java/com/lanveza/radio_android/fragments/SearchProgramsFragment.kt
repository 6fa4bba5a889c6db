/*
 * Shows episode search results for one station, using the query and station id passed in the
 * fragment arguments and running the first search in onViewCreated. Pull to refresh, the
 * keyboard's search action and a tap on a history entry each reset the endless-scroll listener,
 * request the first page and replace the adapter's items. onBottomReached appends further pages.
 * Refresh and pagination read the query from the SearchView's inner EditText, so that field is the
 * state they share. Tapping a result sets App.currentType from the station id and hands the
 * converted episode and the whole result list to mainActivity.playPodCast.
 */
package com.lanveza.radio_android.fragments

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import com.braletec.ui.fragment.tab.historyAdapter.HistoryAdapter
import com.braletec.ui.fragment.tab.historyAdapter.HistoryModel
import com.braletec.utils.LinearLayoutManagerWrapper
import com.lanveza.radio_android.App
import com.lanveza.radio_android.R
import com.lanveza.radio_android.adapters.SearchProgramsAdapter
import com.lanveza.radio_android.constants.CLASSIC
import com.lanveza.radio_android.constants.CULTURE
import com.lanveza.radio_android.constants.PROMIN
import com.lanveza.radio_android.constants.TALES
import com.lanveza.radio_android.constants.UKRAINIAN
import com.lanveza.radio_android.constants.VINTAGE
import com.lanveza.radio_android.constants.WORLDWIDE
import com.lanveza.radio_android.extensions.hideKeyboard
import com.lanveza.radio_android.extensions.removeHtmlTags
import com.lanveza.radio_android.extensions.showKeyboard
import com.lanveza.radio_android.model.ConstantRadios
import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.model.SearchResult
import com.lanveza.radio_android.network.SEARCH_COUNT
import com.lanveza.radio_android.utils.EndlessScrollListenerV2
import kotlinx.android.synthetic.main.search_result_layout.*

class SearchProgramsFragment : BaseFragment(), EndlessScrollListenerV2.OnBottomReachedCallBack {
    // Holds the current results; its itemCount is the starting position for the next page and
    // decides whether the empty layout shows after a failed first load.
    val adapter = SearchProgramsAdapter()
    // Assigned in initHistoryAdapter at the end of showSearch; the text and editor listeners that
    // use it only fire on user input after that.
    lateinit var historyAdapter: HistoryAdapter
    // This fragment is the bottom-reached callback; analyseCount is fed each result list, and
    // reset comes before every fresh first-page search.
    private val endlessScroll = EndlessScrollListenerV2(this, SEARCH_COUNT)
    // The default is replaced in onViewCreated by the "stationId" argument.
    var stationId: String = ConstantRadios.UKRAINIAN.id
    // TALES and CLASSIC search the "/unique/" endpoint on every later load, the others the plain one.
    private val searchEpisodes get() = if (stationId == ConstantRadios.TALES.id || stationId == ConstantRadios.CLASSIC.id)
        // A getter, so it is re-evaluated on each use and follows the current stationId; both
        // references take the same arguments, so call sites don't change.
        activity.apiViewModel::searchTalesEpisodes else activity.apiViewModel::searchEpisodes

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.search_result_layout, container, false)

    // progid becomes episodeID, thump becomes thumb and time becomes timeStart; both text fields
    // lose their HTML tags.
    private fun convertItem(item: SearchResult): PodCast {
        val cast = PodCast()
        cast.link = item.link
        cast.descr = removeHtmlTags(item.descr)
        cast.image = item.image
        cast.episodeID = item.progid
        cast.title = item.title
        cast.thumb = item.thump
        cast.timeStart = item.time
        cast.short = removeHtmlTags(item.description)
        return cast
    }

    // Repeats convertItem's field mapping for each element in order, so a mapping change must be
    // made in both; an empty list gives an empty list.
    private fun convertItems(items: ArrayList<SearchResult>): ArrayList<PodCast> {
        val array = arrayListOf<PodCast>()
        items.indices.forEach {
            val cast = PodCast()
            cast.link = items[it].link
            cast.descr = removeHtmlTags(items[it].descr)
            cast.image = items[it].image
            cast.episodeID = items[it].progid
            cast.title = items[it].title
            cast.thumb = items[it].thump
            cast.timeStart = items[it].time
            cast.short = removeHtmlTags(items[it].description)
            array.add(cast)
        }
        return array
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing key falls back to "", but a missing arguments bundle throws here through !!.
        val query = arguments?.getString("query", "")!!
        stationId = arguments?.getString("stationId", ConstantRadios.UKRAINIAN.id)!!
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(endlessScroll)
        // The spinner stays on until one of the callbacks below clears it.
        swipeRefresh.isRefreshing = true
        // A station id not listed in the when leaves App.currentType unchanged before playback
        // starts.
        adapter.onClick = { episode, episodes  ->
            val convertEpisode = convertItem(episode)
            val allEpisodes = convertItems(episodes)
            when (stationId) {
                ConstantRadios.UKRAINIAN.id -> App.currentType.value = UKRAINIAN
                ConstantRadios.PROMIN.id -> App.currentType.value = PROMIN
                ConstantRadios.CULTURE.id -> App.currentType.value = CULTURE
                ConstantRadios.WORLDWIDE.id -> App.currentType.value = WORLDWIDE
                ConstantRadios.VINTAGE.id -> App.currentType.value = VINTAGE
                ConstantRadios.TALES.id -> App.currentType.value = TALES
                ConstantRadios.CLASSIC.id -> App.currentType.value = CLASSIC
            }
            mainActivity.playPodCast(convertEpisode, allEpisodes)
        }
        // TALES and CLASSIC go to searchTalesEpisodes here; refresh, submit, history click and
        // pagination choose the same way through searchEpisodes above.
        if (stationId == ConstantRadios.TALES.id || stationId == ConstantRadios.CLASSIC.id) {
            // 0 and 1 fill the two slots that pagination fills with adapter.itemCount and the page
            // number, so this requests the first page.
            activity.apiViewModel.searchTalesEpisodes(stationId, query, 0,1, {
                endlessScroll.analyseCount(it)
                adapter.loadItems(it)
                // Safe calls because the views may be gone when the response arrives after the
                // view is destroyed.
                swipeRefresh?.isRefreshing = false
                if (it.isEmpty()) {
                    emptyLayout?.visibility = View.VISIBLE
                } else {
                    emptyLayout?.visibility = View.GONE
                }
            }, {
                // The activity, not context: the user may have left this screen.
                Toast.makeText(activity, "Problem with connection", Toast.LENGTH_SHORT).show()
                swipeRefresh?.isRefreshing = false
                // On failure the empty layout depends on what the adapter already holds, so a list
                // that is already shown stays visible.
                if (adapter.itemCount == 0) {
                    emptyLayout?.visibility = View.VISIBLE
                } else {
                    emptyLayout?.visibility = View.GONE
                }
            })
        } else {
            activity.apiViewModel.searchEpisodes(stationId, query, 0,1, {
                endlessScroll.analyseCount(it)
                adapter.loadItems(it)
                swipeRefresh?.isRefreshing = false
                if (it.isEmpty()) {
                    emptyLayout?.visibility = View.VISIBLE
                } else {
                    emptyLayout?.visibility = View.GONE
                }
            }, {
                Toast.makeText(activity, "Problem with connection", Toast.LENGTH_SHORT).show()
                swipeRefresh?.isRefreshing = false
                if (adapter.itemCount == 0) {
                    emptyLayout?.visibility = View.VISIBLE
                } else {
                    emptyLayout?.visibility = View.GONE
                }
            })
        }
        // Refresh searches for the text now in the field, not the original argument; its failure
        // branch leaves emptyLayout as it was.
        swipeRefresh.setOnRefreshListener {
            val editText = searchView.findViewById(R.id.search_src_text) as EditText
            // Reset comes before the first-page request so the scroll listener starts counting
            // pages again.
            endlessScroll.reset()
            searchEpisodes(stationId, editText.text.toString(), 0,1,  {
                endlessScroll.analyseCount(it)
                adapter.loadItems(it)
                swipeRefresh?.isRefreshing = false
                emptyLayout?.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
            }, {
                swipeRefresh?.isRefreshing = false
                Toast.makeText(activity, "Problem with connection", Toast.LENGTH_SHORT).show()
            })
        }
        // Runs last: it fills the field with the query and wires the listeners and the history
        // list.
        showSearch(query)

    }

    // Clearing without submitting fires onQueryTextChange with "", which hides this button and the
    // history list.
    private fun onClickCloseButton() {
        imgClearSearch.setOnClickListener {
            searchView.setQuery("", false)
        }
    }

    private fun showSearch(search: String) {
        searchView.setOnClickListener {
            searchView.isIconified = false
        }
        // The built-in close button is disabled and its icon removed; imgClearSearch takes its
        // place.
        val closeButton = searchView.findViewById<View>(R.id.search_close_btn) as ImageView
        closeButton.isEnabled = false
        closeButton.setImageDrawable(null)
        searchView.queryHint = "Пошук"
        val searchText = searchView.findViewById(R.id.search_src_text) as EditText
        searchText.setTextColor(resources.getColor(R.color.white))
        searchText.setHintTextColor(resources.getColor(R.color.white))
        // Set before the query text listener is registered, so the initial query does not filter
        // or show the history list.
        searchText.setText(search)
        searchText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The elvis binds tighter than the comparison, so this is (length or 0) > 2: "ab"
                // shows the toast, "abc" searches.
                if (searchText.text?.length ?: 0 > 2) {
                    val model = HistoryModel(query = searchText.text.toString())
                    // The query is stored and shown in history before the request, so it is kept
                    // even if the search fails.
                    App.instance.realmHelper.addToDB(model = model)
                    historyAdapter.addItem(model)
                    recyclerHistory.recycledViewPool.clear()
                    recyclerHistory.visibility = View.GONE
                    swipeRefresh.isRefreshing = true
                    endlessScroll.reset()
                    searchEpisodes(stationId, searchText.text.toString(), 0,1, {
                        endlessScroll.analyseCount(it)
                        adapter.loadItems(it)
                        hideKeyboard()
                        swipeRefresh?.isRefreshing = false
                        emptyLayout?.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
                    }, {
                        swipeRefresh?.isRefreshing = false
                        Toast.makeText(activity, "Problem with connection", Toast.LENGTH_SHORT).show()
                    })
                } else {
                    Toast.makeText(context, "Введіть від 3 символів", Toast.LENGTH_SHORT).show()
                }
            }
            // Returning true consumes every editor action, including ones other than search.
            true
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            // Returns false; submission is handled by the editor action listener above.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // An IndexOutOfBoundsException from filtering is only logged, and the rest of this
                // method still runs.
                try {
                    historyAdapter.filter.filter(newText)
                } catch (ex: IndexOutOfBoundsException) {
                    Log.d("TAG", "$ex")
                }
                // An empty field hides the history list and the clear button; any text shows both.
                if (newText == "") {
                    imgClearSearch.visibility = View.GONE
                    recyclerHistory.recycledViewPool.clear()
                    recyclerHistory.visibility = View.GONE
                } else {
                    imgClearSearch.visibility = View.VISIBLE
                    recyclerHistory.visibility = View.VISIBLE
                }
                return false
            }

        })

        // Returning false keeps the SearchView's default close behaviour.
        searchView.setOnCloseListener { false }
        searchView.setOnQueryTextFocusChangeListener { _, _ ->
        }
        val searchViewBackground = searchView.findViewById(R.id.search_plate) as View
        searchViewBackground.setBackgroundResource(R.color.transparent)

        // The filter is applied to the drawable that the transparent resource just set.
        searchViewBackground.background.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY)
        searchView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                showKeyboard()
            }
        }
        onClickCloseButton()
        initHistoryAdapter()
    }

    override fun onBottomReached(page: Int) {
        // The page number from the scroll listener goes straight through.
        loadWithPagination(page)
    }

    private fun loadWithPagination(page: Int) {
        swipeRefresh.isRefreshing = true
        val searchText = searchView.findViewById(R.id.search_src_text) as EditText
        // The count of items already shown sets where the page starts: with 20 results listed, the
        // request passes 20.
        searchEpisodes(stationId, searchText.text.toString(), adapter.itemCount, page, {
            endlessScroll.analyseCount(it)
            // Appends rather than replaces; on failure the list shown so far is kept.
            adapter.addItems(it)
            swipeRefresh?.isRefreshing = false
        }, {
            swipeRefresh?.isRefreshing = false
            Toast.makeText(activity, "Problem with connection", Toast.LENGTH_SHORT).show()
        })
    }

    private fun onItemClickHistory(query: String) {
        // The keyboard is shown here and hidden again only when the search succeeds. The query goes
        // into the field, which refresh and pagination read.
        searchView.setQuery(query, false)
        // The keyboard is hidden in the success callback only.
        showKeyboard()
        recyclerHistory.visibility = View.GONE
        swipeRefresh.isRefreshing = true
        endlessScroll.reset()
        searchEpisodes(stationId, query, 0,1, {
            endlessScroll.analyseCount(it)
            adapter.loadItems(it)
            hideKeyboard()
            swipeRefresh?.isRefreshing = false
            emptyLayout?.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }, {
            swipeRefresh?.isRefreshing = false
            Toast.makeText(activity, "Problem with connection", Toast.LENGTH_SHORT).show()
        })
    }

    private fun initHistoryAdapter() {
        // A tap on a history row runs the same reset-and-search path as the keyboard search.
        historyAdapter = HistoryAdapter(onClick = { query -> onItemClickHistory(query) })
        recyclerHistory.layoutManager = LinearLayoutManagerWrapper(
            requireContext(),
            LinearLayoutManager.VERTICAL,
            false
        )

        recyclerHistory.adapter = historyAdapter
        // Throws through !! if the helper returns null.
        val history = App.instance.realmHelper.getHistory()!!
        // Show at most the 10 most recent queries
        runCatching {
            // With 15 stored entries the list is reversed and the first 10 kept. An exception
            // inside runCatching is discarded and the history list stays unset.
            val correctHistory = if (history.size > 10) history.reversed().subList(0, 10) else history.reversed()
            historyAdapter.setData(correctHistory.toMutableList())
        }
    }
}
