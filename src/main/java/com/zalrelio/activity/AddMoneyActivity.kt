/*
 * Lets the user add money to a wallet: it reads an amount, collects the payment through Razorpay
 * Checkout, then reports the payment to the server as an AddFund request. Control flows from the
 * submit click to startPayment, then to Razorpay's onPaymentSuccess or onPaymentError callbacks,
 * then to addMoney, and finally to the base activity's onResponseHandler or onErrorHandler.
 * initialize must load userId and password before addMoney sends them, and paymentID carries the
 * Razorpay result into that request.
 */
package com.zalrelio.activity

import android.app.Activity
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.text.TextUtils
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.zalrelio.R
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class AddMoneyActivity : BaseActivity(), PaymentResultListener {

    /**
     * Tags the AddFund call so onResponseHandler can tell its reply apart from other requests the
     * base activity may deliver.
     */
    private val ADD_MONEY_REQUEST_CODE = 1030

    var TAG: String = AddMoneyActivity::class.java.simpleName
    var paymentID = ""
    private val df2 = DecimalFormat(".##", DecimalFormatSymbols(Locale.US))
    var onlinePaymentAmount: Double = 0.0

    private var userId: String = ""
    private var password: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_money)
        val progressBar = findViewById<ProgressBar>(R.id.progressbar)
        setupProgressBar(progressBar)
        initialize()
        setListener()
    }

    private fun setListener() {
        findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            val isConnected = ConnectionDetector.isConnected(this)
            var amount = findViewById<TextInputEditText>(R.id.et_amount).text.toString()
            // Blank or non-numeric text shows the amount error; connectivity is checked only after
            // the amount parses.
            if (amount.trim { it <= ' ' }.toDoubleOrNull() == null) {
                showValidationMessage(AppConstant.AMOUNT_ZERO_ERROR)
            } else if (!isConnected) {
                showValidationMessage(AppConstant.INTERNET_FAILURE)
            } else {
                // The spinner stays up until a payment or server callback hides it.
                showProgress()
                startPayment()
            }
        }
    }

    private fun initialize() {
        setHeader("Add Money")
        userId = getFromPrefs(AppConstant.USER_ID)
        password = getFromPrefs(AppConstant.PASSWORD)
    }

    fun startPayment() {
        val co = Checkout()
        co.setImage(R.mipmap.ic_launcher)
        val activity: Activity = this
        // Amount is sent in paise
        val amount = findViewById<TextInputEditText>(R.id.et_amount).text.toString().toDouble()
        // For example, 99.99 * 100 can come out just under 9999 in floating point; the df2 round
        // trip below rounds it back to 9999.
        onlinePaymentAmount = amount * 100
        onlinePaymentAmount = df2.format(onlinePaymentAmount).toDouble()
        try {
            val options = JSONObject()
            options.put("name", getString(R.string.app_name))
            options.put("description", "")
            options.put("currency", "INR")
            options.put("amount", onlinePaymentAmount)
            val preFill = JSONObject()
            preFill.put("email", getFromPrefs(AppConstant.EMAIL))
            preFill.put("contact", getFromPrefs(AppConstant.MOBILE))
            options.put("prefill", preFill)
            // The outcome arrives later through this activity's PaymentResultListener methods, not
            // as a return value.
            co.open(activity, options)
        } catch (e: Exception) {
            // A failure here is only logged.
            Log.e(TAG, "Error in starting Razorpay Checkout", e)
        }
    }

    override fun onPaymentError(errorCode: Int, response: String?) {
        hideProgress()
        try {
            Toast.makeText(this, "Payment failed: $errorCode $response", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Exception in onPaymentError", e)
        }
    }

    override fun onPaymentSuccess(razorpayPaymentID: String?) {
        paymentID = razorpayPaymentID.toString()
        if (paymentID != "") {
            // The server is told about the payment only when Razorpay returned a non-empty ID.
            addMoney()
        }
    }

    private fun addMoney() {
        val isConnected = ConnectionDetector.isConnected(this)
        // The server receives the trimmed text in rupees, not the paise value that was passed to
        // Checkout.
        var amount = findViewById<TextInputEditText>(R.id.et_amount).text.toString()
        amount = amount.trim { it <= ' ' }
        if (TextUtils.isEmpty(amount)) {
            showValidationMessage(AppConstant.AMOUNT_ZERO_ERROR)
        } else if (!isConnected) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()


            val jsonObject = JSONObject()

            try {
                jsonObject.put("MethodName", "AddFund")
                jsonObject.put("UserID", userId)
                jsonObject.put("Password", password)
                jsonObject.put("Amount", amount)
                jsonObject.put("PaymentID", paymentID)
            } catch (e: JSONException) {
                e.printStackTrace()
            }


            val json = jsonObject.toString()
            execute(json, ADD_MONEY_REQUEST_CODE)

        }
    }


    /**
     * Util method to show toast message
     *
     * @param errorCode
     */
    fun showValidationMessage(errorCode: Int) {
        // Codes other than these two show no message.
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            showToast(getString(R.string.internet_failure))
        } else if (errorCode == AppConstant.AMOUNT_ZERO_ERROR) {
            showToast(getString(R.string.amount_zero_message))
        }
    }

    override fun onResume() {
        // The balance is refreshed every time this screen returns to the foreground.
        refreshBalance()
        super.onResume()

    }


    override fun onResponseHandler(response: String, requestCode: Int) {
        hideProgress()
        if (requestCode == ADD_MONEY_REQUEST_CODE) {
            val responseObject = JSONObject(response)

            // A Status of "0" counts as success, so the server's message is shown and the screen
            // closes. Any other status shows the "Error Description" field. A missing key makes
            // getString throw.
            if (responseObject.getString("Status") == "0") {
                showToast(responseObject.getString("Message"))
                finish()
            } else {
                showToast(responseObject.getString("Error Description"))
            }


        }

    }

    override fun onErrorHandler(err: Throwable) {
        hideProgress()
        // A request failure only hides the spinner and logs the message. The user sees no toast.
        Log.e("$TAG Error ", err.message)
    }
}
