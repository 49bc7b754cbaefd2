/*
 * Sets up the search screen's layout, progress bar and header; it sends no requests, so both
 * BaseActivity callbacks are left empty.
 */
package com.zalrelio.activity

import android.os.Bundle
import android.widget.ProgressBar
import com.zalrelio.R

class SearchProductActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_product)
        initialize()
    }

    private fun initialize() {
        val progressbar = findViewById<ProgressBar>(R.id.progressbar)
        setupProgressBar(progressbar)
        setHeader("Search Product")
    }

    /**
     * There is nothing to handle here, because no request is sent from this screen.
     */
    override fun onResponseHandler(response: String, requestCode: Int) {

    }

    override fun onErrorHandler(err: Throwable) {

    }
}
