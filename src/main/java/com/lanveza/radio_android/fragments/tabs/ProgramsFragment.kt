/*
 * Shows one radio station's programs in a refreshable, paged list, with a search box that keeps a
 * query history. onViewCreated reads the station id from the arguments and builds the list.
 * loadPrograms then fetches page 1 from activity.apiViewModel and caches it through
 * App.instance.realmHelper. For seven known stations it also follows that station's cached
 * LiveData. Reaching the bottom makes endlessScroll call onBottomReached, which appends later
 * pages via loadWithPagination. Searches and pressed items open SearchProgramsFragment or
 * EpisodesFragment, and stationId is passed to both.
 */
package com.lanveza.radio_android.fragments.tabs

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
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.braletec.ui.fragment.tab.historyAdapter.HistoryAdapter
import com.braletec.ui.fragment.tab.historyAdapter.HistoryModel
import com.braletec.utils.LinearLayoutManagerWrapper
import com.droidnet.DroidListener
import com.droidnet.DroidNet
import com.lanveza.radio_android.App
import com.lanveza.radio_android.R
import com.lanveza.radio_android.adapters.ProgramsRecyclerAdapter
import com.lanveza.radio_android.constants.CLASSIC
import com.lanveza.radio_android.constants.TALES
import com.lanveza.radio_android.extensions.showKeyboard
import com.lanveza.radio_android.fragments.BaseFragment
import com.lanveza.radio_android.fragments.EpisodesFragment
import com.lanveza.radio_android.fragments.SearchProgramsFragment
import com.lanveza.radio_android.model.ConstantRadios
import com.lanveza.radio_android.network.COUNT
import com.lanveza.radio_android.utils.EndlessScrollListenerV2
import com.lanveza.radio_android.utils.GridLayoutManagerWrapper
import kotlinx.android.synthetic.main.programs_layout.*

class ProgramsFragment : BaseFragment(),
    ProgramsRecyclerAdapter.OnItemPressedCallback, EndlessScrollListenerV2.OnBottomReachedCallBack,
    DroidListener {

    // Created in onViewCreated for the current stationId, so it must not be touched before the
    // view exists.
    lateinit var adapter: ProgramsRecyclerAdapter
    lateinit var historyAdapter: HistoryAdapter
    // Built with this fragment as its bottom-reached callback and COUNT; loadPrograms and
    // loadWithPagination feed every result to analyseCount, and it reports the next page through
    // onBottomReached.
    private val endlessScroll = EndlessScrollListenerV2(this, COUNT)
    // Set to the newest search text on every query change.
    private var lastQuery: String = ""
    // Read from the "color" argument, and -1 when that key is absent.
    var backgroundColor = 0
    private var mDroidNet: DroidNet? = null
    // Replaced in onViewCreated by the "stationId" argument; the UKRAINIAN id is the default both
    // here and there.
    var stationId = ConstantRadios.UKRAINIAN.id

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.programs_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws when no arguments were set, so the fragment must be created with
        // a bundle, as newInstance does.
        backgroundColor = requireArguments().getInt("color", -1)
        stationId = requireArguments().getString("stationId", ConstantRadios.UKRAINIAN.id)
        // After stationId: a new listener is told the state at once and rereads this station's cache.
        // Removed again in onDestroyView.
        mDroidNet = DroidNet.getInstance()
        mDroidNet?.addInternetConnectivityListener(this)

        // The play callback marks the current type before playback: TALES for the TALES station,
        // CLASSIC for every other station, for example UKRAINIAN.
        adapter = ProgramsRecyclerAdapter(stationId) { podCast, podCastList ->
            if (stationId == ConstantRadios.TALES.id) {
                App.currentType.value = TALES
            } else {
                App.currentType.value = CLASSIC
            }
            mainActivity.playPodCast(podCast,
                podCastList
            )
        }
        // TALES and CLASSIC show one program per row; all other stations get a two-column grid.
        recyclerView.layoutManager =
            if (stationId == ConstantRadios.TALES.id || stationId == ConstantRadios.CLASSIC.id) {
                LinearLayoutManager(requireContext())
            } else {
                GridLayoutManagerWrapper(activity, 2, false)
            }

        recyclerView.adapter = adapter
        adapter.onItemPressedCallback = this
        recyclerView.addOnScrollListener(endlessScroll)
        // A pull to refresh reloads from page 1. loadPrograms replaces the adapter items and does
        // not append.
        swipeRefresh.setOnRefreshListener {
            swipeRefresh.isRefreshing = true
            loadPrograms()

        }
        // Runs in onViewCreated because loadPrograms observes with viewLifecycleOwner, which is
        // only available once the view exists.
        loadPrograms()
        showSearch()
        onClickCloseButton()
        initHistoryAdapter()
    }

    // Fills the history list from realmHelper. getHistory is forced non-null with !!, so a null
    // result throws before runCatching is reached.
    private fun initHistoryAdapter() {
        historyAdapter = HistoryAdapter { query ->
            onItemClickHistory(query)

        }

        recyclerHistory.layoutManager =
            LinearLayoutManagerWrapper(requireContext(), LinearLayoutManager.VERTICAL, false)

        recyclerHistory.adapter = historyAdapter

        val items = mutableListOf<HistoryModel>()

        val history = App.instance.realmHelper.getHistory()!!


        // Any exception from reversing, slicing or setData is caught here, and the history list
        // then stays as it was.
        runCatching {
            // Reverses the stored list and keeps at most ten entries. With 15 stored entries, the
            // last 10 of them are shown, newest first. With 4 entries, all 4 are shown, reversed.
            items.addAll(if (history.size> 10) history.reversed().subList(0,10) else history.reversed())

            historyAdapter.setData(items)

            if (items.isEmpty()) {
                recyclerHistory.visibility = View.VISIBLE
            } else {
                recyclerHistory.visibility = View.GONE
            }
        }

    }

    // Handles a tap on a history entry in the same way as a typed search, but does not add the
    // query to the history again.
    private fun onItemClickHistory(query: String) {
        showKeyboard()
        recyclerHistory.visibility = View.GONE
        val fragment = SearchProgramsFragment().apply {
            arguments = bundleOf("query" to query, "stationId" to this@ProgramsFragment.stationId)
        }
        // Opens the search screen with the query and stationId; it then clears the box so that the
        // search text does not remain here.
        activity.navigation.addToStack(fragment)
        searchView.setQuery("", false)
        searchView.isFocusable = false
    }

    private fun onClickCloseButton() {
        // The fragment's own clear button only empties the text; onQueryTextChange then hides the
        // button and the history list.
        imgClearSearch.setOnClickListener {
            searchView.setQuery("", false)
        }
    }

    private fun showSearch() {

        searchView.setOnClickListener {
            searchView.setIconified(false)
        }

        (searchView.findViewById(R.id.search_close_btn) as ImageView).run {
            isEnabled = false
            setImageDrawable(null)
        }

        searchView.setQueryHint("Пошук")

        (searchView.findViewById(R.id.search_src_text) as EditText).run {
            setTextColor(this@ProgramsFragment.resources.getColor(R.color.white))
            setHintTextColor(this@ProgramsFragment.resources.getColor(R.color.white))

            // Listens for the keyboard's search action instead of onQueryTextSubmit, which returns
            // false and does nothing.
            this.setOnEditorActionListener { textView, actionId, keyEvent ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Requires at least three characters: "ab" shows the toast, while "abc" is
                    // saved to the history and opens SearchProgramsFragment.
                    if (this.text.toString().length > 2) {
                        val historyModel = HistoryModel(this.text.toString())
                        App.instance.realmHelper.addToDB(historyModel)
                        this@ProgramsFragment.showKeyboard()
                        recyclerHistory.visibility = View.GONE
                        val fragment = SearchProgramsFragment().apply {
                            arguments =
                                bundleOf("query" to this@run.text.toString(), "stationId" to this@ProgramsFragment.stationId)
                        }

                        activity.navigation.addToStack(fragment)

                        searchView.setQuery("", false)
                        searchView.isFocusable = false
                    } else {
                        Toast.makeText(this@ProgramsFragment.context, "Введіть від 3 символів", Toast.LENGTH_SHORT).show()
                    }
                }

                // Returns true for every action, including ones other than search, so the editor
                // never falls back to its default action handling.
                true
            }
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Each keystroke filters the history adapter; an IndexOutOfBoundsException from that
            // filter is only logged, and the rest of the handler still runs.
            override fun onQueryTextChange(newText: String): Boolean {
                try {
                    historyAdapter.filter.filter(newText)
                } catch (e: IndexOutOfBoundsException) {
                    Log.d("TAG", e.toString())
                }
                lastQuery = newText
                // lastQuery has just been set to newText, so this test reduces to newText being
                // empty. An empty box hides the clear button and the history list, and clears the
                // history list's recycled views.
                if (newText == "" && lastQuery == "") {
                    imgClearSearch.visibility = View.GONE
                    recyclerHistory.recycledViewPool.clear()
                    recyclerHistory.visibility = View.GONE
                } else {
                    imgClearSearch.visibility = View.VISIBLE
                    recyclerHistory.visibility = View.VISIBLE
                }
                // Returning false leaves SearchView's default handling of the change in place.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
        // Returning false lets SearchView run its usual close behaviour.
        searchView.setOnCloseListener { false }

        searchView.setOnQueryTextFocusChangeListener { view, b -> }

        (searchView.findViewById(R.id.search_plate) as View).run {
            setBackgroundResource(R.color.transparent)
            background
                .setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY)
        }

        searchView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                showKeyboard()
            }
        }
    }


    // Loads page 1 and shows it. On error, the callback reads this station's cached programs
    // through realmHelper.readPrograms.
    private fun loadPrograms() {
        swipeRefresh.isRefreshing = true
        activity.apiViewModel.getPrograms(stationId,1, {
            // Runs on the UI thread. Each program is stamped with stationId before caching, so the
            // cached rows belong to this station.
            activity.runOnUiThread {
                it.forEach {
                    it.stationId = stationId
                }

                App.instance.realmHelper.cachePrograms(it)
                endlessScroll.analyseCount(it)
                adapter.replaceItems(it)
                // emptyLayout and swipeRefresh are synthetic view references, and the null checks
                // skip them when a result arrives after the view is gone.
                if (emptyLayout != null) {
                    if (it.isEmpty()) {
                        emptyLayout.visibility = View.VISIBLE
                    } else {
                        emptyLayout.visibility = View.GONE
                    }
                }
                if (swipeRefresh != null)
                    swipeRefresh.isRefreshing = false
            }

        }, {
            App.instance.realmHelper.readPrograms(stationId)
        })

        // Only these seven stations get a realmHelper observer. Any other stationId is updated
        // only by the network callback above. A refresh comes here again, so the observer of the
        // call before is dropped first.
        if (stationId == ConstantRadios.UKRAINIAN.id) {
            App.instance.realmHelper.programs31.removeObservers(viewLifecycleOwner)
            // Each observer repeats the network success handling: it replaces all items with the
            // cached list, toggles emptyLayout and stops the refresh spinner.
            App.instance.realmHelper.programs31.observe(viewLifecycleOwner, Observer {
                endlessScroll.analyseCount(it)
                adapter.replaceItems(it)
                if (emptyLayout != null) {
                    if (it.isEmpty()) {
                        emptyLayout.visibility = View.VISIBLE
                    } else {
                        emptyLayout.visibility = View.GONE
                    }
                }
                if (swipeRefresh != null)
                    swipeRefresh.isRefreshing = false
            })
        } else if (stationId == ConstantRadios.PROMIN.id) {
            App.instance.realmHelper.programs32.removeObservers(viewLifecycleOwner)
            App.instance.realmHelper.programs32.observe(viewLifecycleOwner, Observer {
                endlessScroll.analyseCount(it)
                adapter.replaceItems(it)
                if (emptyLayout != null) {
                    if (it.isEmpty()) {
                        emptyLayout.visibility = View.VISIBLE
                    } else {
                        emptyLayout.visibility = View.GONE
                    }
                }
                if (swipeRefresh != null)
                    swipeRefresh.isRefreshing = false
            })
        } else if (stationId == ConstantRadios.CULTURE.id) {
            App.instance.realmHelper.programs33.removeObservers(viewLifecycleOwner)
            App.instance.realmHelper.programs33.observe(viewLifecycleOwner, Observer {
                endlessScroll.analyseCount(it)
                adapter.replaceItems(it)
                if (emptyLayout != null) {
                    if (it.isEmpty()) {
                        emptyLayout.visibility = View.VISIBLE
                    } else {
                        emptyLayout.visibility = View.GONE
                    }
                }
                if (swipeRefresh != null)
                    swipeRefresh.isRefreshing = false
            })
        } else if (stationId == ConstantRadios.WORLDWIDE.id) {
            App.instance.realmHelper.programs34.removeObservers(viewLifecycleOwner)
            App.instance.realmHelper.programs34.observe(viewLifecycleOwner, Observer {
                endlessScroll.analyseCount(it)
                adapter.replaceItems(it)
                if (emptyLayout != null) {
                    if (it.isEmpty()) {
                        emptyLayout.visibility = View.VISIBLE
                    } else {
                        emptyLayout.visibility = View.GONE
                    }
                }
                if (swipeRefresh != null)
                    swipeRefresh.isRefreshing = false
            })
        } else if (stationId == ConstantRadios.VINTAGE.id) {
            App.instance.realmHelper.programs35.removeObservers(viewLifecycleOwner)
            App.instance.realmHelper.programs35.observe(viewLifecycleOwner, Observer {
                endlessScroll.analyseCount(it)
                adapter.replaceItems(it)
                if (emptyLayout != null) {
                    if (it.isEmpty()) {
                        emptyLayout.visibility = View.VISIBLE
                    } else {
                        emptyLayout.visibility = View.GONE
                    }
                }
                if (swipeRefresh != null)
                    swipeRefresh.isRefreshing = false
            })
        } else if (stationId == ConstantRadios.TALES.id) {
            App.instance.realmHelper.programs36.removeObservers(viewLifecycleOwner)
            App.instance.realmHelper.programs36.observe(viewLifecycleOwner, Observer {
                endlessScroll.analyseCount(it)
                adapter.replaceItems(it)
                if (emptyLayout != null) {
                    if (it.isEmpty()) {
                        emptyLayout.visibility = View.VISIBLE
                    } else {
                        emptyLayout.visibility = View.GONE
                    }
                }
                if (swipeRefresh != null)
                    swipeRefresh.isRefreshing = false
            })
        } else if (stationId == ConstantRadios.CLASSIC.id) {
            App.instance.realmHelper.programs37.removeObservers(viewLifecycleOwner)
            App.instance.realmHelper.programs37.observe(viewLifecycleOwner, Observer {
                endlessScroll.analyseCount(it)
                adapter.replaceItems(it)
                if (emptyLayout != null) {
                    if (it.isEmpty()) {
                        emptyLayout.visibility = View.VISIBLE
                    } else {
                        emptyLayout.visibility = View.GONE
                    }
                }
                if (swipeRefresh != null)
                    swipeRefresh.isRefreshing = false
            })
        }
    }

    // Fetches the given page and appends it to the adapter. Unlike loadPrograms, the failure path
    // shows a toast and does not read the cache.
    private fun loadWithPagination(page: Int) {
        swipeRefresh.isRefreshing = true
        activity.apiViewModel.getPrograms(stationId,page, {
            // The adapter update and spinner stop run directly in the callback. Only the stationId
            // stamping and caching go through runOnUiThread.
            endlessScroll.analyseCount(it)
            adapter.addItems(it)
            if (swipeRefresh != null)
                swipeRefresh.isRefreshing = false
            activity.runOnUiThread {
                it.forEach {
                    it.stationId = stationId
                }

                // Uses the pagination variant of the cache call, so the page is stored apart from
                // the page-1 replacement done by cachePrograms.
                App.instance.realmHelper.cacheProgramsPagination(it)
            }

        }, {
            if (swipeRefresh != null)
                swipeRefresh.isRefreshing = false
            Toast.makeText(activity, "Problem with connection", Toast.LENGTH_SHORT).show()
        })
    }

    // Posts null to the shared episodes LiveData first, so the new EpisodesFragment does not start
    // with episodes left over from an earlier program.
    override fun onItemPressed(id: String) {
        App.instance.realmHelper.episodes.postValue(null)
        val fragment = EpisodesFragment().apply {
            // Both values are set directly on the new fragment instead of through arguments. The
            // id passed in by the adapter becomes episodeID.
            episodeID = id
            stationId = this@ProgramsFragment.stationId
        }

        activity.navigation.addToStack(fragment)
    }

    // Called by endlessScroll with the next page number, which goes straight to
    // loadWithPagination.
    override fun onBottomReached(page: Int) {
        loadWithPagination(page)
    }

    override fun onDestroyView() {
        // Pairs with the registration in onViewCreated so DroidNet stops calling this fragment
        // once its view is destroyed.
        mDroidNet?.removeInternetConnectivityChangeListener(this)
        super.onDestroyView()
    }

    // Any connectivity change, up or down, rereads this station's cached programs.
    override fun onInternetConnectivityChanged(isConnected: Boolean) {
        App.instance.realmHelper.readPrograms(stationId)
    }

    companion object {
        /**
         * Stores the given bundle as the arguments; it should hold "stationId" and "color",
         * because onViewCreated reads both keys from it.
         */
        fun newInstance(bundle: Bundle): ProgramsFragment {
            val frag = ProgramsFragment()
            frag.arguments = bundle
            return frag
        }
    }
}
