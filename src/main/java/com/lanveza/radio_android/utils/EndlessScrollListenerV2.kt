/*
 * Asks for the next page when the list stops scrolling with its last item fully shown, then waits
 * for the caller to report the loaded items through analyseCount before asking again. Paging stops
 * once a report holds fewer items than defaultCount, and reset restarts numbering at page 2.
 */
package com.lanveza.radio_android.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class EndlessScrollListenerV2(private val callBack: OnBottomReachedCallBack?, private val defaultCount: Int = 12) : RecyclerView.OnScrollListener() {
    private var page = 2
    private var previousPage = 1
    private var contentSize = defaultCount
    private var mIsScrollEnabled = true

    fun reset() {
        page = 2
        previousPage = 1
        contentSize = defaultCount
    }

    /**
     * Re-enables loading; with defaultCount 12, a list of 12 keeps paging on, while 7 items make
     * isScrollEnabled false until reset.
     */
    fun analyseCount(list: List<Any>) {
        mIsScrollEnabled = true
        contentSize = list.size
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager? ?: return
        if (isScrollEnabled() && newState == RecyclerView.SCROLL_STATE_IDLE) {
            if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) {
                //bottom of list!
                if (previousPage != page) {
                    // The first bottom hit sends page 2, then page becomes 3 and further requests
                    // wait for analyseCount.
                    callBack?.onBottomReached(page)
                    mIsScrollEnabled = false
                    previousPage = page
                    page++
                }
            }
        }
    }

    private fun isScrollEnabled(): Boolean {
        return defaultCount == contentSize && mIsScrollEnabled
    }

    interface OnBottomReachedCallBack {
        fun onBottomReached(page: Int)
    }
}
