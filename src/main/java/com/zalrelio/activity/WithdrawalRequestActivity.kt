/*
 * Lets the user enter an amount and send a withdrawal request as JSON through the inherited
 * execute call, tagged with WITHDRAWAL_REQUEST_CODE. Each time the screen resumes, refreshBalance
 * is called, and its reply arrives in onResponseHandler alongside the withdrawal reply, which
 * tells the two apart by request code. The mobile number and password come from stored
 * preferences. The amount is checked before the progress indicator is shown and the request is
 * sent.
 */
package com.zalrelio.activity

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.text.TextUtils
import android.widget.ProgressBar
import android.widget.TextView

import com.zalrelio.R
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector

import org.json.JSONException
import org.json.JSONObject

class WithdrawalRequestActivity : BaseActivity() {
    /**
     * Tags the withdrawal call so onResponseHandler can tell its reply apart from replies carrying
     * GET_BALANCE_REQUEST_CODE.
     */
    val WITHDRAWAL_REQUEST_CODE = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdrawal_rquest)
        val progressBar = findViewById<ProgressBar>(R.id.progressbar)
        setupProgressBar(progressBar)
        initialize()
        setListener()
    }

    private fun setListener() {
        findViewById<TextView>(R.id.tv_submit).setOnClickListener { sendWithdrawalRequest() }
    }

    private fun initialize() {
        setHeader("Withdrawal Rquest")
    }

    /**
     * The checks run in order: empty text, then a zero value, then connectivity. The first failing
     * check shows its message and returns, so neither the progress indicator nor the request
     * starts. For example, "0" passes the empty check but stops at the zero check.
     */
    private fun sendWithdrawalRequest() {
        val isConnected = ConnectionDetector.isConnected(this)
        val userId = getFromPrefs(AppConstant.MOBILE)
        val password = getFromPrefs(AppConstant.PASSWORD)
        val etAmount = findViewById<TextInputEditText>(R.id.et_amount)

        val amount = etAmount.text.toString().trim()
        if (TextUtils.isEmpty(amount)) {
            showValidationMessage(AppConstant.EMPTY_AMOUNT_ERROR)
            return
        } else if (amount.toInt() == 0) {
            showValidationMessage(AppConstant.AMOUNT_ZERO_ERROR)
            return
        } else if (!isConnected) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
            return
        }
        showProgress()

        val jsonObjectReq = JSONObject()
        try {
            jsonObjectReq.put("MethodName", "ManageWithdrawlRequest")
            jsonObjectReq.put("UserID", userId)
            jsonObjectReq.put("Password", password)
            jsonObjectReq.put("WithdrawalAmount", amount)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Log the request without the password
        println("Request Topup : " + JSONObject(jsonObjectReq.toString()).apply { remove("Password") }.toString())
        // The sent body still carries Password, because the logged copy was parsed from a separate
        // string before the key was removed.
        execute(jsonObjectReq.toString(), WITHDRAWAL_REQUEST_CODE)
    }

    /**
     * An error code not matched by any branch shows nothing.
     */
    private fun showValidationMessage(errorCode: Int) {
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            showToast(getString(R.string.internet_failure))
        } else if (errorCode == AppConstant.EMPTY_AMOUNT_ERROR) {
            showToast(getString(R.string.empty_amount_message))
        } else if (errorCode == AppConstant.AMOUNT_ZERO_ERROR) {
            showToast(getString(R.string.amount_zero_message))
        }
    }

    /**
     * Asks for the balance on every return to the foreground, not only on first creation.
     */
    override fun onResume() {
        refreshBalance()
        super.onResume()
    }

    @Throws(JSONException::class)
    override fun onResponseHandler(response: String, requestCode: Int) {
        // A Status of "0" means success in both branches. On failure, the balance branch toasts
        // Error Description, while the withdrawal branch shows Message in a snackbar. getString
        // throws JSONException when a key is absent, as the method declares.
        if (requestCode == GET_BALANCE_REQUEST_CODE) {
            val balanceResponse = JSONObject(response)
            if (balanceResponse.getString("Status") == "0") {
                val etBalance = findViewById<TextInputEditText>(R.id.et_balance)
                etBalance.setText(balanceResponse.optString("Balance"))
            } else {
                showToast(balanceResponse.getString("Error Description"))
            }
        } else if (requestCode == WITHDRAWAL_REQUEST_CODE) {
            val withdrawalResponse = JSONObject(response)
            if (withdrawalResponse.getString("Status") == "0")
                showToast(withdrawalResponse.getString("Message"))
            else
                showSnack(withdrawalResponse.optString("Message"))
        }
    }

    override fun onErrorHandler(err: Throwable) {

    }
}
