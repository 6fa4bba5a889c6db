/*
 * Shows one radio station's leaders as a paged two-column list, with a search box above it that
 * keeps a history of past queries. onViewCreated reads the station id and color from the arguments
 * and registers for connectivity changes. It then wires the grid, the endless-scroll listener and
 * swipe-to-refresh, loads page 1, sets up the search box and fills the history list. Page 1 is
 * fetched with apiViewModel.getLeader; on success it is cached through realmHelper, on failure the
 * cache is reread, and a per-station LiveData observer puts the cached list into the adapter and
 * stops the spinner. Later pages arrive through onBottomReached and are appended, and a submitted
 * query of three or more characters is saved to history and opens a SearchLeadersFragment.
 */
package com.lanveza.radio_android.fragments.tabs

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.braletec.ui.fragment.tab.historyAdapter.HistoryAdapter
import com.braletec.ui.fragment.tab.historyAdapter.HistoryModel
import com.braletec.utils.LinearLayoutManagerWrapper
import com.droidnet.DroidListener
import com.droidnet.DroidNet
import com.lanveza.radio_android.App
import com.lanveza.radio_android.R
import com.lanveza.radio_android.adapters.LeadersRecyclerAdapter
import com.lanveza.radio_android.extensions.showKeyboard
import com.lanveza.radio_android.fragments.BaseFragment
import com.lanveza.radio_android.fragments.SearchLeadersFragment
import com.lanveza.radio_android.model.ConstantRadios
import com.lanveza.radio_android.model.Leaders
import com.lanveza.radio_android.utils.EndlessScrollListenerV2
import com.lanveza.radio_android.utils.EndlessScrollListenerV2.OnBottomReachedCallBack
import com.lanveza.radio_android.utils.GridLayoutManagerWrapper

/**
 * Acts as the endless-scroll callback so the grid can request further pages, and as the
 * connectivity listener so the cache is reread when the network state changes.
 */
class LeadersFragment : BaseFragment(), OnBottomReachedCallBack, DroidListener {

    /**
     * Built with the fragment instance rather than the view, so each onViewCreated attaches this
     * same adapter to the newly inflated grid.
     */
    private val adapter = LeadersRecyclerAdapter()
    /**
     * Receives this fragment as its bottom-reached callback; swipe refresh resets it, and
     * analyseCount is fed every list that reaches the adapter.
     */
    private val endlessScroll = EndlessScrollListenerV2(this)

    /**
     * Assigned only in initHistoryAdapter, which runs after showSearch has installed the query
     * listener that filters it; a text change before that assignment would hit an uninitialized
     * lateinit property.
     */
    lateinit var historyAdapter: HistoryAdapter
    /**
     * Holds the latest text passed to onQueryTextChange.
     */
    private var lastQuery = ""
    private var mDroidNet: DroidNet? = null

    /**
     * Picks which cached LiveData loadLeaders observes and is stamped on every fetched leader;
     * onViewCreated overwrites this default from the arguments.
     */
    var stationId = ConstantRadios.UKRAINIAN.id
    /**
     * Filled from the "color" argument, or white when the key is absent.
     */
    var backgroundColor: Int = 0

    /**
     * Rereads the cache for the current station whether isConnected is true or false; no network
     * request is made here.
     */
    override fun onInternetConnectivityChanged(isConnected: Boolean) {
        App.instance.realmHelper.readLeaders(stationId)
    }

    companion object {
        /**
         * The bundle becomes the arguments, so requireArguments in onViewCreated cannot fail; its
         * "color" and "stationId" keys are both optional.
         */
        fun newInstance(bundle: Bundle): LeadersFragment {
            val frag = LeadersFragment()
            frag.arguments = bundle
            return frag
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_leaders, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getString with a default also returns the default when the key is mapped to null.
        backgroundColor = requireArguments().getInt("color", Color.WHITE)
        stationId = requireArguments().getString("stationId", ConstantRadios.UKRAINIAN.id)
        // After stationId: a new listener is told the state at once and rereads this station's cache.
        // Removed again in onDestroyView.
        mDroidNet = DroidNet.getInstance()
        mDroidNet?.addInternetConnectivityListener(this)

        // A two-column grid.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            GridLayoutManagerWrapper(activity, 2, false)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(
            endlessScroll
        )

        // Resetting the scroll listener first makes paging start again from page 1 after a
        // pull-to-refresh.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            endlessScroll.reset()
            loadLeaders()
        }

        // Runs before the search setup, so the page-1 request and its cache observer are already
        // in place when the search box is wired.
        loadLeaders()

        showSearch()
        initHistoryAdapter()
    }

    /**
     * The !! on getHistory throws if it returns null, and that call sits outside runCatching.
     * Inside runCatching, any failure from setData or the view lookups is swallowed and the
     * history list stays as it was. With 15 stored entries, reversed then subList(0, 10) keeps ten
     * of them in reverse storage order; with 4 entries, all four are shown reversed.
     */
    private fun initHistoryAdapter() {
        historyAdapter = HistoryAdapter({
            onItemClickHistory(it)
        })
        requireView().findViewById<RecyclerView>(R.id.recyclerHistory).layoutManager =
            LinearLayoutManagerWrapper(requireContext(), LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerHistory).adapter = historyAdapter
        val list: List<HistoryModel> = App.instance.realmHelper.getHistory()!!
        runCatching {
            // Newest ten entries first
            val sub = if (list.size > 10) {
                list.reversed().subList(0, 10)
            } else list.reversed()
            historyAdapter.setData(sub.toMutableList())
            // emptyLayout is the same view the leaders callbacks toggle, so whichever runs last
            // decides its visibility.
            if (sub.isEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = GONE
            }
        }
    }

    /**
     * A tapped history entry opens the search screen directly; unlike the keyboard search action,
     * there is no length check and nothing is added to the database.
     */
    private fun onItemClickHistory(query: String) {
        showKeyboard()
        requireView().findViewById<RecyclerView>(R.id.recyclerHistory).visibility = GONE
        val fragment = SearchLeadersFragment()
        fragment.arguments = bundleOf(
            "query" to query,
        )

        activity.navigation.addToStack(fragment)
        // setQuery with submit=false clears the text without submitting, and the text change
        // reaches onQueryTextChange with "", which hides the clear icon and the history list.
        requireView().findViewById<SearchView>(R.id.searchView).setQuery("", false)
        requireView().findViewById<SearchView>(R.id.searchView).isFocusable = false

    }

    /**
     * The custom imgClearSearch icon does the clearing, because showSearch disables the
     * SearchView's built-in close button and blanks its drawable.
     */
    private fun onClickCloseButton() {
        requireView().findViewById<ImageView>(R.id.imgClearSearch).setOnClickListener {
            requireView().findViewById<SearchView>(R.id.searchView).setQuery("", false)

        }
    }

    private fun showSearch() {
        // Tapping anywhere on the SearchView expands it instead of requiring a tap on the icon.
        requireView().findViewById<SearchView>(R.id.searchView).setOnClickListener {
            requireView().findViewById<SearchView>(R.id.searchView).isIconified = false
        }
        val searchClose: ImageView =
            requireView().findViewById<SearchView>(R.id.searchView)
                .findViewById(androidx.appcompat.R.id.search_close_btn)
        searchClose.isEnabled = false
        searchClose.setImageDrawable(null)
        requireView().findViewById<SearchView>(R.id.searchView).queryHint = "Пошук"
        val txt =
            requireView().findViewById<SearchView>(R.id.searchView)
                .findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
        txt.setTextColor(resources.getColor(R.color.white))
        txt.setHintTextColor(resources.getColor(R.color.white))
        // Only IME_ACTION_SEARCH is acted on, but returning true consumes every editor action. The
        // length test counts whitespace too: "ab" shows the toast, while "abc" or "a b" is saved
        // and searched.
        txt.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (txt.text.toString().length > 2) {

                    val historyModel = HistoryModel(txt.text.toString())

                    // The query is stored in history before navigating, so it will be listed the
                    // next time initHistoryAdapter runs.
                    App.instance.realmHelper.addToDB(historyModel)
                    showKeyboard()
                    requireView().findViewById<RecyclerView>(R.id.recyclerHistory).visibility = GONE
                    val fragment = SearchLeadersFragment()
                    fragment.arguments = bundleOf(
                        "query" to txt.text.toString(),
                    )

                    activity.navigation.addToStack(fragment)
                    requireView().findViewById<SearchView>(R.id.searchView).setQuery("", false)
                    requireView().findViewById<SearchView>(R.id.searchView).isFocusable = false
                } else {
                    Toast.makeText(context, "Введіть від 3 символів", Toast.LENGTH_SHORT).show()

                }
            }
            true
        }
        // Implements both the framework and the appcompat listener interfaces, but only the
        // appcompat SearchView is given it.
        val queryTextListener =
            object : android.widget.SearchView.OnQueryTextListener, SearchView.OnQueryTextListener {
                // Returning false leaves submission to the SearchView's default handling; the
                // search itself is started by the editor action listener above.
                override fun onQueryTextSubmit(s: String): Boolean {
                    return false

                }

                override fun onQueryTextChange(s: String): Boolean {
                    if (s == "") {
                        requireView().findViewById<ImageView>(R.id.imgClearSearch).visibility =
                            GONE
                    } else {
                        requireView().findViewById<ImageView>(R.id.imgClearSearch).visibility =
                            View.VISIBLE
                    }

                    try {
                        // Filter.filter works asynchronously; an IndexOutOfBoundsException thrown
                        // while it is called is only logged, and the list keeps its previous
                        // contents.
                        historyAdapter.filter.filter(s)
                    } catch (e: IndexOutOfBoundsException) {
                        Log.d("TAG", e.toString())
                    }

                    lastQuery = s

                    // lastQuery has just been set to s, so this branch depends only on whether s
                    // is empty: "" hides the clear icon and the history and drops pooled row
                    // views, while any other text shows both.
                    if (s == "" && lastQuery == "") {
                        requireView().findViewById<ImageView>(R.id.imgClearSearch).visibility =
                            GONE
                        requireView().findViewById<RecyclerView>(R.id.recyclerHistory).recycledViewPool.clear()

                        requireView().findViewById<RecyclerView>(R.id.recyclerHistory).visibility =
                            GONE
                    } else {
                        requireView().findViewById<ImageView>(R.id.imgClearSearch).visibility =
                            View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.recyclerHistory).visibility =
                            View.VISIBLE
                    }

                    return false

                }
            }
        requireView().findViewById<SearchView>(R.id.searchView)
            .setOnQueryTextListener(queryTextListener)
        (requireView().findViewById<SearchView>(R.id.searchView)).setOnCloseListener(object :
            SearchView.OnCloseListener {
            // Returning false keeps the SearchView's default collapse-on-close behaviour.
            override fun onClose(): Boolean {
                return false
            }
        })
        val searchPlate: View =
            (requireView().findViewById<SearchView>(R.id.searchView)).findViewById(androidx.appcompat.R.id.search_plate)
        // The plate background becomes the transparent color resource, and a dark-gray multiply
        // filter is then set on it.
        searchPlate.setBackgroundResource(R.color.transparent)
        searchPlate.background.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY)
        requireView().findViewById<SearchView>(R.id.searchView).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                showKeyboard()
            }
        }



        onClickCloseButton()
    }

    /**
     * Turns the spinner on and requests page 1. On success it hops to the UI thread, stamps,
     * caches and shows the list; on failure it rereads the cache. Either way, the observer
     * registered below delivers the cached list, and that observer is what turns the spinner off.
     */
    private fun loadLeaders() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true

        activity.apiViewModel.getLeader(stationId, 1, {
            activity.runOnUiThread {
                for (leaders in it) {
                    // Each leader is stamped with the current station so cacheLeaders stores it
                    // under that station.
                    leaders.stationId = stationId

                }
                App.instance.realmHelper.cacheLeaders(it, stationId)
                adapter.replaceItems(it)
                // This guards a view that is gone by then, and layouts that have no empty view.
                if (view?.findViewById<LinearLayout>(R.id.emptyLayout) != null) {
                    if (it.isEmpty()) {
                        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
                            GONE
                    }
                }
            }
        }, {
            App.instance.realmHelper.readLeaders(stationId)
        })

        // The cached leaders of the current station fill the list. A refresh comes here again, so
        // the observer of the call before is dropped first.
        if (stationId == ConstantRadios.UKRAINIAN.id) {
            App.instance.realmHelper.leaders31.removeObservers(viewLifecycleOwner)
            // Bound to viewLifecycleOwner, so it only fires while the view exists and is dropped
            // when the view is destroyed. analyseCount receives the whole cached list, not just
            // page 1.
            App.instance.realmHelper.leaders31.observe(viewLifecycleOwner) { it ->
                endlessScroll.analyseCount(it)
                adapter.replaceItems(it)
                if (requireView().findViewById<LinearLayout>(R.id.emptyLayout) != null) {
                    if (it.isEmpty()) {
                        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
                            GONE
                    }
                }

                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                        false
                }
            }
        } else if (stationId == ConstantRadios.PROMIN.id) {
            App.instance.realmHelper.leaders32.removeObservers(viewLifecycleOwner)
            App.instance.realmHelper.leaders32.observe(viewLifecycleOwner) { it ->

                endlessScroll.analyseCount(it)
                adapter.replaceItems(it)
                if (requireView().findViewById<LinearLayout>(R.id.emptyLayout) != null) {
                    if (it.isEmpty()) {
                        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
                            GONE
                    }
                }

                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                        false
                }
            }
        } else if (stationId == ConstantRadios.CULTURE.id) {
            App.instance.realmHelper.leaders33.removeObservers(viewLifecycleOwner)
            App.instance.realmHelper.leaders33.observe(viewLifecycleOwner) { it ->
                endlessScroll.analyseCount(it)
                adapter.replaceItems(it)
                if (requireView().findViewById<LinearLayout>(R.id.emptyLayout) != null) {
                    if (it.isEmpty()) {
                        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
                            GONE
                    }
                }

                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                        false
                }
            }
        } else if (stationId == ConstantRadios.WORLDWIDE.id) {
            App.instance.realmHelper.leaders34.removeObservers(viewLifecycleOwner)
            App.instance.realmHelper.leaders34.observe(viewLifecycleOwner)
            { it ->
                endlessScroll.analyseCount(it)
                adapter.replaceItems(it)
                if (requireView().findViewById<LinearLayout>(R.id.emptyLayout) != null) {
                    if (it.isEmpty()) {
                        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
                            GONE
                    }
                }

                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                        false
                }
            }
        } else if (stationId == ConstantRadios.VINTAGE.id) {
            App.instance.realmHelper.leaders35.removeObservers(viewLifecycleOwner)
            App.instance.realmHelper.leaders35.observe(viewLifecycleOwner)
            { it ->
                endlessScroll.analyseCount(it)
                adapter.replaceItems(it)
                if (requireView().findViewById<LinearLayout>(R.id.emptyLayout) != null) {
                    if (it.isEmpty()) {
                        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
                            GONE
                    }
                }

                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                        false
                }
            }
        }
    }

    /**
     * Appends one page from the server. On success the adapter and the spinner are updated
     * directly in the callback, and only the stamping and caching run inside runOnUiThread.
     */
    private fun loadWithPagination(page: Int) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        activity.apiViewModel.getLeader(stationId, page, {
            // Here analyseCount sees only the newly fetched page, whereas the page-1 observers
            // pass it the full cached list.
            endlessScroll.analyseCount(it)
            adapter.addItems(it)

            if (view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                    false
            }

            activity.runOnUiThread {
                for (leaders in it) {
                    leaders.stationId = stationId
                }
                // Unlike cacheLeaders, no station id is passed here; the station comes from the
                // stamp set in the loop just above.
                App.instance.realmHelper.cacheLeadersPagination(it)
            }
        }, {
            if (view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                    false
            }
            // Unlike page 1, a failed page has no cache fallback; only a toast is shown, through the
            // activity, since the user may have left this screen.
            Toast.makeText(activity, "Problem with connection", Toast.LENGTH_SHORT).show()
        })

    }

    /**
     * Undoes the registration made in onViewCreated, so every new view registers the fragment with
     * DroidNet exactly once.
     */
    override fun onDestroyView() {
        mDroidNet?.removeInternetConnectivityChangeListener(this)
        super.onDestroyView()
    }

    /**
     * EndlessScrollListenerV2 supplies the page number to fetch next.
     */
    override fun onBottomReached(page: Int) {
        loadWithPagination(page)
    }
}
