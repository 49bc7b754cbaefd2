/*
 * Shows the page given in the web_url extra inside a WebView with JavaScript on, titled from the
 * Header extra. The progress bar shows while the page loads and hides when the WebViewClient
 * reports it finished. The screen makes no backend calls, so both handlers are empty.
 */
package com.zalrelio.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zalrelio.R
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector

import kotlinx.android.synthetic.main.activity_web_view.*

class WebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        setHeader(intent.getStringExtra("Header") ?: "")
        setupProgressBar(progressbar)
        initialize()
    }

    private fun initialize() {
        // A missing extra gives an empty string, and loadUrl is still called with it when online.
        val url = intent.getStringExtra("web_url") ?: ""

        webview.settings.javaScriptEnabled = true
        // Links open inside this screen rather than in a browser
        webview.webViewClient = object : WebViewClient() {
            // Only hides the bar; no start callback shows it again, so later navigations load
            // without it.
            override fun onPageFinished(view: WebView?, url: String?) {
                hideProgress()
                super.onPageFinished(view, url)
            }
        }

        // Offline, the page is never loaded and the bar is never shown.
        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            webview.loadUrl(url)
        }
    }

    private fun showValidationMessage(errorCode: Int) {
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            showToast(getString(R.string.internet_failure))
        }
    }

    override fun onResponseHandler(response: String, requestCode: Int) {
    }

    override fun onErrorHandler(err: Throwable) {
    }
}
