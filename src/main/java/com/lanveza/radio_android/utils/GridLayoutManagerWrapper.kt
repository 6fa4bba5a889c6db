/*
 * Fixes the grid to vertical, so callers give only the span count and reverse flag, and puts each
 * layout pass inside one catch.
 */
package com.lanveza.radio_android.utils

import android.content.Context
import android.util.Log

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical GridLayoutManager that logs RecyclerView's "Inconsistency detected"
 * IndexOutOfBoundsException during layout instead of crashing, like
 * com.braletec.utils.LinearLayoutManagerWrapper.
 */
class GridLayoutManagerWrapper(
    context: Context?,
    spanCount: Int,
    reverseLayout: Boolean
) : GridLayoutManager(context, spanCount, RecyclerView.VERTICAL, reverseLayout) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // Only the exception text is logged; other exception types still propagate, and the
            // children stay as the interrupted pass left them.
            Log.d("TAG", e.toString())
        }
    }
}
