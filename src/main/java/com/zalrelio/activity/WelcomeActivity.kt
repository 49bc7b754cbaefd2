/*
 * A one-button intro screen that sets the first-launch flag and moves on to LoginActivity, leaving
 * itself off the back stack.
 */
package com.zalrelio.activity

import android.content.Intent
import android.os.Bundle

import com.zalrelio.R
import com.zalrelio.util.AppConstant

import kotlinx.android.synthetic.main.activity_welcome.*

class WelcomeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        setHeader("Welcome")
        setupProgressBar(progressbar)
        setListener()
    }

    private fun setListener() {
        btn_get_started.setOnClickListener {
            // SplashActivity already marks the first launch as seen before it opens this screen;
            // saving it again keeps the flag set when this screen is opened some other way.
            saveBooleanIntoPrefs(AppConstant.IS_FIRST_TIME_LAUNCH, true)
            startActivity(Intent(this, LoginActivity::class.java))
            // Finishing here means Back from the login screen leaves the app instead of returning
            // to this screen.
            finish()
        }
    }

    override fun onResponseHandler(response: String, requestCode: Int) {
    }

    override fun onErrorHandler(err: Throwable) {
    }
}
