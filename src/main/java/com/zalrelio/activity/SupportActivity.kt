/*
 * Sends a support request built from a subject and description form. The click listener on
 * tv_submit checks both fields and connectivity. It then posts a Support request, with the user id
 * and password read from prefs, through execute. onResponseHandler closes the screen on Status "0"
 * and otherwise shows the server's error text.
 */
package com.zalrelio.activity

import android.os.Bundle

import com.zalrelio.R
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector

import kotlinx.android.synthetic.main.activity_support.*

import org.json.JSONException
import org.json.JSONObject

class SupportActivity : BaseActivity() {
    val SUPPORT_REQUEST_CODE = 10030
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)
        setHeader("Support")
        setupProgressBar(progressbar)
        getSupportDetail()


    }

    private fun getSupportDetail() {
        // Read once when the listener is set up; the click handler uses these captured values.
        val userId: String = getFromPrefs(AppConstant.USER_ID)
        val password: String = getFromPrefs(AppConstant.PASSWORD)

        tv_submit.setOnClickListener {

            // The field text is read at click time, so the latest input is sent.
            var subject = tie_subject.text
            var description = tie_discription.text

            if (subject!!.length == 0) {

                showToast("Subject can not be blank.")
            } else if (description!!.length == 0) {
                showToast("Description can not be blank.")
            } else if (ConnectionDetector.isConnected(this)) {

                showProgress()
                val jMain = JSONObject()
                try {
                    jMain.put("MethodName", "Support")
                    jMain.put("UserID", userId)
                    jMain.put("Password", password)
                    jMain.put("Subject", subject)
                    jMain.put("Discription", description)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // This is the only request here, so onResponseHandler doesn't check the request
                // code.
                execute(jMain.toString(), SUPPORT_REQUEST_CODE)
            } else {
                showToast(getString(R.string.internet_failure))

            }
        }

    }

    override fun onResponseHandler(response: String, requestCode: Int) {

        val jsonObject = JSONObject(response)
        // optString returns "" for a missing key, so a reply without Status takes the error
        // branch.
        if (jsonObject.optString("Status").equals("0")) {
            finish()
        } else {
            // The key is read with the space, as "Error Description".
            showToast(jsonObject.optString("Error Description"))
        }
    }

    override fun onErrorHandler(err: Throwable) {

        println(err)
    }
}
