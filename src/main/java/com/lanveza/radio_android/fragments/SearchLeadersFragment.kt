/*
 * Shows leader search results for the current radio in a grid, loaded through the activity's
 * apiViewModel.searchLeaders, with a list of past queries kept through App.instance.realmHelper. A
 * first page is requested when the view is created, using the "query" argument, and again on
 * pull-to-refresh, on the keyboard search action and on a history tap; each of these replaces the
 * rows with loadItems. When the scroll listener reports the bottom, the next page is appended with
 * addItems, using the current row count as offset. Callbacks check view before touching
 * swipeRefresh or emptyLayout, because responses can arrive after the view is gone.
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
import androidx.recyclerview.widget.RecyclerView
import com.braletec.ui.fragment.tab.historyAdapter.HistoryAdapter
import com.braletec.ui.fragment.tab.historyAdapter.HistoryModel
import com.braletec.utils.LinearLayoutManagerWrapper
import com.lanveza.radio_android.App
import com.lanveza.radio_android.R
import com.lanveza.radio_android.adapters.SearchLeadersAdapter
import com.lanveza.radio_android.extensions.hideKeyboard
import com.lanveza.radio_android.extensions.showKeyboard
import com.lanveza.radio_android.getActualRadioID
import com.lanveza.radio_android.network.SEARCH_COUNT
import com.lanveza.radio_android.utils.EndlessScrollListenerV2
import com.lanveza.radio_android.utils.GridLayoutManagerWrapper
import kotlinx.android.synthetic.main.search_result_layout.view.*

class SearchLeadersFragment: BaseFragment(), EndlessScrollListenerV2.OnBottomReachedCallBack {

    // Holds the result rows; its itemCount is the paging offset and decides the empty layout after
    // a failed request.
    val adapter = SearchLeadersAdapter()

    // Assigned in initHistoryAdapter, which runs after showSearch, so the listeners that use it
    // must not fire before onViewCreated ends.
    lateinit var historyAdapter: HistoryAdapter

    // Calls back onBottomReached with a page number, gets SEARCH_COUNT at construction and each
    // fetched list through analyseCount, and is reset before every fresh query.
    private val endlessScroll = EndlessScrollListenerV2(this, SEARCH_COUNT)

    override fun getTitle(): Int = R.string.search

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.search_result_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing "query" key gives the default, but if the fragment has no arguments at all the
        // !! throws.
        val search = arguments?.getString("query", "")!!

        requireView().recyclerView.layoutManager = GridLayoutManagerWrapper(activity, 2, false)
        requireView().recyclerView.adapter = adapter
        // Attaching the listener here is what makes scrolling to the end call onBottomReached.
        requireView().recyclerView.addOnScrollListener(endlessScroll)
        // Stays on until one of the two callbacks below turns it off.
        requireView().swipeRefresh.isRefreshing = true

        // First page: offset 0, page 1; the first lambda handles a result list and the second a
        // failure.
        activity.apiViewModel.searchLeaders(activity.getActualRadioID()!!, search, 0, 1, {
            // The list goes to the scroll listener before loadItems shows it.
            endlessScroll.analyseCount(it)
            adapter.loadItems(it)
            // this.view, not the parameter: it is null once the user has left the screen.
            if (this.view?.emptyLayout != null) {
                // Here the fresh list decides the empty layout, while the failure branch looks at
                // adapter.itemCount so rows already loaded keep it hidden.
                if (it.isEmpty()) requireView().emptyLayout.visibility = View.VISIBLE
                else requireView().emptyLayout.visibility = View.GONE
            }
            if (this.view?.swipeRefresh != null) {
                requireView().swipeRefresh.isRefreshing = false
            }

        }, {
            if (this.view?.swipeRefresh != null) {
                requireView().swipeRefresh.isRefreshing = false
            }
            if (this.view?.emptyLayout != null) {
            if (adapter.itemCount == 0) {
                requireView().emptyLayout.visibility = View.VISIBLE
            } else requireView().emptyLayout.visibility = View.GONE
        }})

        // The refresh reads the text field rather than the argument, so it repeats whatever was
        // last typed or picked from history.
        requireView().swipeRefresh.setOnRefreshListener {
            // search_src_text is the EditText inside the androidx SearchView.
            val editTextSearch: EditText = requireView().searchView.findViewById(R.id.search_src_text)
            // Reset before the request so paging starts again from page 1 for the new list.
            endlessScroll.reset()
            activity.apiViewModel.searchLeaders(activity.getActualRadioID()!!, editTextSearch.text.toString(), 0, 1,
                {
                    adapter.loadItems(it)
                    if (this.view?.swipeRefresh != null) {
                        requireView().swipeRefresh.isRefreshing = false
                    }
                    if (this.view?.emptyLayout != null) {
                        if (adapter.itemCount == 0) {
                            requireView().emptyLayout.visibility = View.VISIBLE
                        } else requireView().emptyLayout.visibility = View.GONE

                    }

                }, {
                    if (this.view?.swipeRefresh != null) {
                        requireView().swipeRefresh.isRefreshing = false
                    }
                    if (this.view?.emptyLayout != null) {
                        if (adapter.itemCount == 0) {
                            requireView().emptyLayout.visibility = View.VISIBLE
                        } else requireView().emptyLayout.visibility = View.GONE
                    }
                })
        }
        // showSearch sets the initial text before it registers the query-text listener, so that
        // text does not reach historyAdapter, which initHistoryAdapter assigns only afterwards.
        showSearch(search)
        initHistoryAdapter()
    }

    private fun onClickCloseButton() {
        requireView().imgClearSearch.setOnClickListener {
            // Passing false sets the text without submitting; the empty text then reaches
            // onQueryTextChange, which hides this button and the history list.
            requireView().searchView.setQuery("", false)
        }
    }

    private fun showSearch(search: String?) {
        requireView().searchView.setOnClickListener {
            requireView().searchView.isIconified = false
        }
        val closeButton = requireView().searchView.findViewById(R.id.search_close_btn) as ImageView
        // The SearchView's own close button is disabled and blanked; imgClearSearch takes its
        // place.
        closeButton.isEnabled = false
        closeButton.setImageDrawable(null)
        requireView().searchView.queryHint = "Пошук"
        val editTextSearch: EditText = requireView().searchView.findViewById(R.id.search_src_text)
        editTextSearch.setTextColor(resources.getColor(R.color.white))
        editTextSearch.setHintTextColor(resources.getColor(R.color.white))
        editTextSearch.setText(search)

        // Returning true for every action id consumes the action, so only the branch below reacts
        // to the search key.
        editTextSearch.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    // At least three characters are needed; with "ab" only the toast below is
                    // shown and nothing is requested.
                    if (editTextSearch.text.toString().length > 2) {
                        requireView().swipeRefresh.isRefreshing = true
                        val model = HistoryModel(editTextSearch.text.toString())
                        // The query is saved to the store and added to the visible history before
                        // the request, so it stays in the history even when the request fails.
                        App.instance.realmHelper.addToDB(model)
                        historyAdapter.addItem(model)
                        // Clearing the pool drops cached history rows before the list is hidden.
                        requireView().recyclerHistory.recycledViewPool.clear()
                        requireView().recyclerHistory.visibility = View.GONE
                        endlessScroll.reset()

                        activity.apiViewModel.searchLeaders(activity.getActualRadioID()!!, editTextSearch.text.toString(), 0, 1,
                            {
                                endlessScroll.analyseCount(it)
                                adapter.loadItems(it)
                                // The keyboard is hidden only on success; on failure it stays open
                                // with the text.
                                hideKeyboard()
                                if (view?.emptyLayout != null) {
                                    if (it.isEmpty()) requireView().emptyLayout.visibility = View.VISIBLE
                                    else requireView().emptyLayout.visibility = View.GONE
                                }

                                if (view?.swipeRefresh != null) {
                                    requireView().swipeRefresh.isRefreshing = false
                                }
                            }, {
                                if (view?.swipeRefresh != null) {
                                    requireView().swipeRefresh.isRefreshing = false
                                }
                                // The activity, not context: the user may have left this screen.
                                Toast.makeText(
                                    activity,
                                    "Problem with connection",
                                    Toast.LENGTH_SHORT
                                ).show()
                            })
                    } else {
                        Toast.makeText(
                            context,
                            "Введіть від 3 символів",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            true
        }

        // The search itself runs from the editor action listener above; this listener only drives
        // the history list and the clear icon.
        requireView().searchView.setOnQueryTextListener(object  : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Filtering can throw IndexOutOfBoundsException; it is logged and the visibility
                // updates below still run.
                try {
                    historyAdapter.filter.filter(newText)
                } catch (e : IndexOutOfBoundsException){
                    Log.d("TAG", e.toString())
                }
                // Empty text hides the clear icon and the history; any other text shows both.
                if (newText == "") {
                    requireView().imgClearSearch.visibility = View.GONE
                    requireView().recyclerHistory.recycledViewPool.clear()
                    requireView().recyclerHistory.visibility = View.GONE
                } else {
                    requireView().imgClearSearch.visibility = View.VISIBLE
                    requireView().recyclerHistory.visibility = View.VISIBLE
                }
                return false
            }
        })

        requireView().searchView.setOnCloseListener {
            // Returning false leaves the SearchView's own close handling in place.
            false
        }

        requireView().searchView.setOnQueryTextFocusChangeListener { v, hasFocus ->
           //якщо true фокус на searchview, якщо false без фокуса
        }


        //задає колір рамки
        val searchPlate: View = requireView().searchView.findViewById(R.id.search_plate)
        searchPlate.setBackgroundResource(R.color.transparent)
        // The plate background is first made transparent, then tinted dark gray with MULTIPLY.
        searchPlate.background.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY)
        requireView().searchView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // Gaining focus opens the keyboard; losing it does nothing here.
                showKeyboard()
            }

        }
       onClickCloseButton()
    }

    override fun onBottomReached(page: Int) {
        // The page number comes from EndlessScrollListenerV2 and is passed through unchanged.
        loadWithPagination(page)
        }


    private fun loadWithPagination(page: Int) {
        requireView().swipeRefresh.isRefreshing = true
        val editTextSearch: EditText = requireView().searchView.findViewById(R.id.search_src_text)
        // The offset is the number of items already shown, so with 40 rows the next request starts
        // at 40. The query is read from the text field, where a search from the keyboard or a
        // history tap leaves it.
        activity.apiViewModel.searchLeaders(activity.getActualRadioID()!!, editTextSearch.text.toString(), adapter.itemCount, page,
            {
                endlessScroll.analyseCount(it)
                // addItems appends, so earlier pages stay above the new rows.
                adapter.addItems(it)
                if (view?.swipeRefresh != null) {
                    requireView().swipeRefresh.isRefreshing = false
                }
            }, {
                if (view?.swipeRefresh != null) {
                    requireView().swipeRefresh.isRefreshing = false
                }
                // A failed page keeps the rows already shown and only reports the error.
                Toast.makeText(
                    activity,
                    "Problem with connection",
                    Toast.LENGTH_SHORT
                ).show()
            })
    }

    private fun onItemClickHistory(query: String) {
        // setQuery fires onQueryTextChange, which makes recyclerHistory visible again; the hide
        // two lines below must come after it.
        requireView().searchView.setQuery(query, false)
        // The keyboard opens here and is closed by hideKeyboard once results arrive.
        showKeyboard()
        requireView().recyclerHistory.visibility = View.GONE
        requireView().swipeRefresh.isRefreshing = true
        endlessScroll.reset()
        // Unlike the keyboard search, a history tap is not saved to the store again.
        activity.apiViewModel.searchLeaders(activity.getActualRadioID()!!, query, 0, 1,
            {
                endlessScroll.analyseCount(it)
                adapter.loadItems(it)
                hideKeyboard()
                if (view?.emptyLayout != null) {
                    if (it.isEmpty()) requireView().emptyLayout.visibility = View.VISIBLE
                    else requireView().emptyLayout.visibility = View.GONE
                }

                if (view?.swipeRefresh != null) {
                    requireView().swipeRefresh.isRefreshing = false
                }
            }, {
                if (view?.swipeRefresh != null) {
                    requireView().swipeRefresh.isRefreshing = false
                }
                Toast.makeText(
                    activity,
                    "Problem with connection",
                    Toast.LENGTH_SHORT
                ).show()
            })
    }

    private fun initHistoryAdapter() {
        // Tapping a history entry puts its text in the search field and searches for it.
        historyAdapter = HistoryAdapter { query -> onItemClickHistory(query) }
        requireView().recyclerHistory.layoutManager = LinearLayoutManagerWrapper(requireContext(), RecyclerView.VERTICAL, false)
        requireView().recyclerHistory.adapter = historyAdapter
        // The !! throws if the store returns no list.
        val listOfItems = App.instance.realmHelper.getHistory()!!
        // show at most the 10 most recent entries
        runCatching {
            val models = when {
                // With 15 stored entries, the reversed list's indices 0 to 9 are the last 10
                // stored, newest first; with 10 or fewer all are shown reversed.
                listOfItems.size > 10 -> listOfItems.reversed().subList(0, 10)
                else -> listOfItems.reversed()
            }
            historyAdapter.setData(models.toMutableList())
        }
    }
}
