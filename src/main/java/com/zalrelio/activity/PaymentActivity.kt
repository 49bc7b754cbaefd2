/*
 * Runs the checkout screen for a recharge whose request JSON, amount and wallet balance arrive as
 * intent extras. The amount is split into a wallet share and an online share, and two linked
 * checkboxes keep that split in the text views. Pressing pay either sends the request straight
 * away or first collects the online share through Razorpay Checkout. The Razorpay callbacks then
 * send the same request with the payment ID added. The server reply, matched by
 * RECHARGE_REQUEST_CODE, is shown as a status dialog or a toast.
 */
package com.zalrelio.activity

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.Toast
import com.zalrelio.R
import com.zalrelio.dialog.RechargeStatusDialog
import com.zalrelio.util.AppConstant
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlinx.android.synthetic.main.activity_payment.*
import org.json.JSONArray
import org.json.JSONObject

class PaymentActivity : BaseActivity(), PaymentResultListener {
    /**
     * Total to charge; the split shown on screen is always computed from this and walletBalance.
     */
    var amount:Double = 0.0
    /**
     * Online share in the currency's smallest unit, set in startPayment and divided back by 100 in
     * onPaymentSuccess.
     */
    var onlinePaymentAmount:Double = 0.0
    var walletBalance:Double = 0.0
    /**
     * Recharge request as a JSON string; each send parses a fresh copy, so this value is never
     * modified.
     */
    var obj:String =""
    var TAG: String = PaymentActivity::class.java.simpleName
    var serviceTypeCode = ""
    var operatorName = ""
    var mobile = ""
    private val RECHARGE_REQUEST_CODE = 1006
    private val df2 = DecimalFormat(".##", DecimalFormatSymbols(Locale.US))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        obj = intent.getStringExtra("OBJECT")
        walletBalance = intent.getDoubleExtra("WALLET",0.0)
        amount = intent.getDoubleExtra("AMOUNT",0.0)
        serviceTypeCode = intent.getStringExtra("ServiceTypeCode")
        operatorName = intent.getStringExtra("OperatorName")
        mobile = intent.getStringExtra("Mobile")
        setupProgressBar(findViewById<ProgressBar>(R.id.progressbar))
        initialize()
        setListener()
    }

    override fun onBackPressed() {
        // Back navigation is ignored while the progress bar is showing, so the screen stays open
        // until a payment or server reply hides it.
        if (progressBar.visibility == View.GONE){
            super.onBackPressed()
        }
    }

    private fun setListener() {
        btn_pay.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Above the balance the rest is paid online, which the screen then always has checked.
                if (amount <= walletBalance || cb_online_payment.isChecked){
                    showProgress()
                    // The online share is read back from its text view, so the checkbox listeners'
                    // last split decides the path.
                    var pay = tv_pay_by_online.text.toString().toDouble()
                    if (pay == 0.0){
                        payByWallet()
                    }else if (pay > 0.0){
                        startPayment()
                    }
                }else{
                    showToast("Wallet Balance is less than Amount.")
                }
            }

        })
    }
    private fun initialize() {
        var title = resources.getString(R.string.app_name)
        setHeader(title)
        tv_wallet_balance.text = "Available Balance " + walletBalance.toString()
        tv_title_amount.text = amount.toString()
        // Initial split: e.g. amount 250.0 and balance 100.456 give wallet 100.456 and online
        // 250.0 − 100.456 = 149.544, shown as 149.54 after df2.
        if (amount <= walletBalance){
            tv_pay_by_wallet.text = amount.toString()
            tv_pay_by_online.text = "0.00"
            cb_wallet_balance.isChecked = true
            cb_online_payment.isChecked = false
        }else{
            tv_pay_by_wallet.text = walletBalance.toString()
            var pay = amount - walletBalance
            var pay2 = df2.format(pay).toDouble()
            tv_pay_by_online.text = pay2.toString()
            cb_wallet_balance.isChecked = true
            cb_online_payment.isChecked = true
        }
        // Setting the other checkbox here fires its own listener only when its state actually
        // changes, so the two listeners run in chains without looping.
        cb_wallet_balance.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked){
                    if (amount <= walletBalance){
                        tv_pay_by_wallet.text = amount.toString()
                        tv_pay_by_online.text = "0.00"
                        cb_online_payment.isChecked = false
                    }else{
                        tv_pay_by_wallet.text = walletBalance.toString()
                        var pay = amount - walletBalance
                        var pay2 = df2.format(pay).toDouble()
                        tv_pay_by_online.text = pay2.toString()
                        cb_online_payment.isChecked = true
                    }
                }else{
                    // With the wallet unticked, the whole amount is moved to the online share.
                    tv_pay_by_wallet.text = "0.00"
                    tv_pay_by_online.text = amount.toString()
                    cb_online_payment.isChecked = true
                }

            }

        })
        if (amount > walletBalance){
            // When the balance cannot cover the amount, the online box stays ticked and cannot be
            // cleared by the user.
            cb_online_payment.isEnabled = false
        }

        cb_online_payment.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked){
                    // Ticking online clears the wallet box; the wallet listener's unticked branch
                    // then writes the same all-online split.
                    cb_wallet_balance.isChecked = false
                    tv_pay_by_wallet.text = "0.00"
                    tv_pay_by_online.text = amount.toString()
                }else{
                    // Unticking online gives the split back to the wallet when it can pay the
                    // whole amount.
                    if (amount <= walletBalance){
                        tv_pay_by_wallet.text = amount.toString()
                        tv_pay_by_online.text = "0.00"
                        cb_wallet_balance.isChecked = true
                    }else{
                        tv_pay_by_wallet.text = walletBalance.toString()
                        var pay = amount - walletBalance
                        var pay2 = df2.format(pay).toDouble()
                        tv_pay_by_online.text = pay2.toString()
                        cb_online_payment.isChecked = true
                    }
                }

            }

        })
    }

    fun startPayment() {
        val co = Checkout()
        co.setImage(R.mipmap.ic_launcher)
        val activity : Activity = this
        var pay = tv_pay_by_online.text.toString().toDouble()
        // Converts to the smallest currency unit; e.g. 149.54 × 100 yields 14953.999…, which df2
        // formats as "14954", removing the floating-point error.
        onlinePaymentAmount = pay * 100
        var tempamount = df2.format(onlinePaymentAmount).toDouble()
        onlinePaymentAmount = tempamount
        try {
            val options = JSONObject()
            options.put("name", getString(R.string.app_name))
            options.put("description","")
            options.put("currency", "INR")
            // Razorpay Checkout takes the amount in the smallest unit of the given currency, here
            // paise for INR.
            options.put("amount", onlinePaymentAmount)

            val preFill = JSONObject()
            preFill.put("email", getFromPrefs(AppConstant.EMAIL))
            preFill.put("contact", mobile)

            options.put("prefill", preFill)
            // Opens the Razorpay checkout screen; the result returns through onPaymentSuccess or
            // onPaymentError.
            co.open(activity,options)
        }catch (e: Exception){
            Log.e(TAG,"Error in starting Razorpay Checkout",e)
        }
    }

    fun payByWallet(){
            try {
                var jobj = JSONObject(obj)
                // An empty PaymentID sends the request as paid fully from the wallet.
                jobj.put("PaymentID","")
                var request = jobj.toString()
                execute(request,RECHARGE_REQUEST_CODE)
            }catch (e:Exception){
                Log.e(TAG,"Exception in onPaymentSuccess",e)
            }
    }
    override fun onPaymentError(code: Int, response: String?) {
        // Hides the progress shown by the pay button so back navigation works again; the request
        // is not sent.
        hideProgress()
        try {
            Toast.makeText(this, "Payment failed: $code $response", Toast.LENGTH_SHORT).show()
        }catch (e:Exception){
            Log.e(TAG,"Exception in onPaymentError",e)
        }
    }

    override fun onPaymentSuccess(razorpayPaymentID: String?) {
        try {
            var jobj = JSONObject(obj)
            jobj.put("PaymentID",razorpayPaymentID)
            try {
                // Undoes the ×100 from startPayment; e.g. 14954.0 becomes 149.54, the online share
                // sent with the request.
                var amt = onlinePaymentAmount/100
                jobj.put("PaymentGetwayAmount",amt)

                var request = jobj.toString()
                execute(request,RECHARGE_REQUEST_CODE)
            }catch (e:Exception){
                Log.e(TAG,"Exception in onPaymentSuccess",e)
            }

        }catch (e:Exception){
            Log.e(TAG,"Exception in onPaymentSuccess",e)
        }
    }

    override fun onResponseHandler(response: String, requestCode: Int) {
        hideProgress()
        if (requestCode == RECHARGE_REQUEST_CODE){
            // The reply is a JSON array and each element is handled on its own, so several entries
            // can raise several dialogs or toasts.
            var result = JSONArray(response)
            for (index in 0 until result.length()){
                var obj = result.getJSONObject(index)
                // A Status of "0" marks success; any other value shows the entry's "Error
                // Description" instead.
                if (obj.getString("Status").equals("0")){
                    // Only service type codes "1" to "6" get the detailed status dialog; every
                    // other code shows just the entry's Description.
                    if (serviceTypeCode.equals("1") || serviceTypeCode.equals("2") || serviceTypeCode.equals("3") || serviceTypeCode.equals("4") ||
                            serviceTypeCode.equals("5") || serviceTypeCode.equals("6")){
                        var number = obj.getString("Number")
                        // This local value shadows the amount field and holds the amount the
                        // server reports, as a string.
                        var amount =  obj.getString("Amount")
                        var rechargestatus =  obj.getString("RechargeStatus")
                        var tid = obj.getString("TransactionID")
                        var rechargeStatusDialog = RechargeStatusDialog.newInstance(tid,operatorName,number,amount,rechargestatus)
                        if (rechargeStatusDialog != null){
                            rechargeStatusDialog.show(supportFragmentManager)
                        }
                    }else{
                        Toast.makeText(this, obj.getString("Description"), Toast.LENGTH_SHORT).show()
                    }
                }else{
                    showToast(obj.getString("Error Description"))
                }
            }
        }
    }

    override fun onErrorHandler(err: Throwable) {
        // Network failures only hide the progress and log the message, leaving the user on this
        // screen.
        hideProgress()
        Log.e(TAG + " Error ",err.message)
    }

}
