/*
 * Subclasses report whether a page is loading or is the last one, and they start the fetch; the
 * check runs on every scroll event.
 */
package com.zalrelio.util

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Asks for the next page once the last row of the list shows, unless a page is loading or the last
 * page has been reached.
 */
abstract class PaginationScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        // loadMoreItems must make isLoading true, or every further scroll event starts another
        // load.
        if (!isLoading() && !isLastPage()) {
            // Example: 10 rows visible from position 15 of 25 give 25 >= 25, so a load starts; an
            // empty list reports -1 and is skipped.
            if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0) {
                loadMoreItems()
            }
        }
    }

    protected abstract fun loadMoreItems()

    abstract fun isLastPage(): Boolean

    abstract fun isLoading(): Boolean
}
