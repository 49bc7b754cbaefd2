/*
 * Runs a wallet fund transfer in four server steps: it lists the user's wallets, requests an OTP
 * for a transfer, checks the OTP the user enters, then asks the server to deduct the balance. Each
 * step builds a JSON command string and passes it to execute with its own request code.
 * onResponseHandler branches on that code, and a successful reply starts the next step, so the
 * order is always listwallet, walletOtp, OtpMatch, DeductBalance. userId and password come from
 * preferences, while walletBalance and walletName are set when a wallet is picked in the spinner.
 */
package com.zalrelio.activity

import android.app.Dialog
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import com.zalrelio.R
import com.zalrelio.pojo.ServiceTypePojo
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FundTransferActivity : BaseActivity(), AdapterView.OnItemSelectedListener {

    /**
     * Backs the spinner adapter directly, so entries appended here show up after
     * notifyDataSetChanged. Index 0 is the "Select Wallet" placeholder, and in each entry
     * serviceTypeID holds the wallet's balance and serviceTypeName its name.
     */
    var walletList = ArrayList<ServiceTypePojo>()
    /**
     * onResponseHandler uses these codes to tell the four replies apart, so each must be distinct.
     */
    private val WALLET_REQUEST_CODE = 1001
    private val FUND_TRANSFER_REQUEST_CODE = 1002
    private  val OTP_MATCH_REQUEST_CODE = 1003
    private  val Deduct_Balance_REQUEST_CODE = 1004

    /**
     * Empty means no real wallet is selected, and sendFund refuses to send until a wallet is
     * chosen.
     */
    private var walletBalance: String = ""
    private var walletName : String = ""
    lateinit var walletAdapter: ArrayAdapter<ServiceTypePojo>
    var userId:String = ""
    var password : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fund_transfer)

        val progressbar: ProgressBar = findViewById(R.id.progressbar)
        setupProgressBar(progressbar)

        setHeader("Fund Transfer")
        initialize()
        setListener()
    }

    private fun setListener() {
        val spinnerWallet:Spinner = findViewById(R.id.spinner_wallet)
        spinnerWallet.onItemSelectedListener = this

        val tvSubmit:TextView = findViewById(R.id.tv_submit)
        tvSubmit.setOnClickListener { sendFund() }

    }

    private fun initialize(){

       // The same layout is used for both the closed spinner and its dropdown rows.
       walletAdapter = ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,walletList)
       walletAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
       val spinnerWallet:Spinner = findViewById(R.id.spinner_wallet)
       spinnerWallet.adapter = walletAdapter
       // The credentials must be loaded before fetchWalletList, because every command sends them.
       userId = getFromPrefs(AppConstant.USER_ID)
       password = getFromPrefs(AppConstant.PASSWORD)
       fetchWalletList()
    }

    private fun fetchWalletList(){
        // When offline, only a toast is shown and no request is made, so the spinner stays empty.
        if (!ConnectionDetector.isConnected(this)){
            val message:String = resources.getString(R.string.internet_failure)
            showToast(message)
        } else{
            showProgress()
            val cmdObj = JSONObject()
            try {
                cmdObj.put("MethodName","listwallet")
                cmdObj.put("UserID",userId)
                cmdObj.put("Password",password)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val strCmd = cmdObj.toString()
            execute(strCmd,WALLET_REQUEST_CODE)
        }
    }

    /**
     * Checks run in order (connection, wallet, recipient, amount), and only the first failure is
     * reported. For example, with a wallet chosen and a recipient entered but a blank amount, only
     * the empty-amount toast appears and nothing is sent.
     */
    private fun sendFund(){
        val toMemberId:TextInputEditText = findViewById(R.id.tie_to_member_id)
        val toMemberIdText = toMemberId.text?.trim()
        val amountText: TextInputEditText = findViewById(R.id.tie_amount)
        val amount = amountText.text?.trim()

        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else if (TextUtils.isEmpty(walletBalance)) {
            showValidationMessage(AppConstant.EMPTY_WALLET_ERROR_MESSAGE)
        }else if (TextUtils.isEmpty(toMemberIdText)) {
            showValidationMessage(AppConstant.EMPTY_TO_MEMBER_ERROR_MESSAGE)
        }  else if (TextUtils.isEmpty(amount)) {
            showValidationMessage(AppConstant.EMPTY_AMOUNT_ERROR)
        }else{
            showProgress()
            val cmdObj = JSONObject()
            try {
                cmdObj.put("MethodName","walletOtp")
                cmdObj.put("UserID",userId)
                cmdObj.put("Password",password)
                cmdObj.put("walletName",walletName)
                cmdObj.put("ToMemberId",toMemberIdText)
                cmdObj.put("Amount",amount)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val strCmd = cmdObj.toString()
            execute(strCmd,FUND_TRANSFER_REQUEST_CODE)

        }
    }

    /**
     * Maps each AppConstant validation code to its string resource and shows it as a toast. A code
     * not listed here shows nothing.
     */
    private fun showValidationMessage(errorCode: Int) {
        if (errorCode == AppConstant.INTERNET_FAILURE){
            val message:String = resources.getString(R.string.internet_failure)
            showToast(message)
        } else if (errorCode == AppConstant.EMPTY_WALLET_ERROR_MESSAGE){
            val message:String = resources.getString(R.string.empty_wallet_error_message)
            showToast(message)
        } else if (errorCode == AppConstant.EMPTY_TO_MEMBER_ERROR_MESSAGE){
            val message:String = resources.getString(R.string.empty_to_member_id_error_message)
            showToast(message)
        } else if(errorCode == AppConstant.EMPTY_AMOUNT_ERROR){
            val message:String = resources.getString(R.string.empty_amount_message)
            showToast(message)
        }
    }


    /**
     * Resets the balance first, so choosing position 0 (the placeholder) leaves walletBalance
     * empty and blocks sendFund. Choosing position 2 shows walletList[2].serviceTypeID, the
     * Balance from the server, in the current-balance field and stores that wallet's name.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
     if (parent!!.id == R.id.spinner_wallet){
            walletBalance = ""
            if (position != 0){
                walletBalance = walletList[position].serviceTypeID
                walletName = walletList[position].serviceTypeName

            }
            val currentBalance:TextInputEditText = findViewById(R.id.tie_current_balance)
            currentBalance.setText(walletBalance)
        }

    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * Opened after a successful walletOtp reply. A blank or all-space OTP keeps the dialog open
     * with a toast, while any other text is sent and the dialog closes.
     */
    fun displayOTPDialog(){
        val dialog = Dialog(this,android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(R.layout.dialog_otp_fund_transfer)
        val etOtp:TextInputEditText = dialog.findViewById(R.id.tie_otp)

        val ok: TextView = dialog.findViewById(R.id.tv_ok)
        ok.setOnClickListener {
            var otp = etOtp.text.toString()
            otp = otp.trim()
            if (otp == ""){
               val message:String = resources.getString(R.string.valid_otp_error_message)
                showToast(message)
            }else{
                sendOtp(otp)
                dialog.dismiss()
            }
        }


        // Showing a dialog on an activity that is finishing would fail, because its window is
        // already going away.
        if (!isFinishing)
            dialog.show()
    }

    /**
     * Sends the OTP along with the stored credentials. A successful reply leads onResponseHandler
     * to send DeductBalance.
     */
    private fun sendOtp(otp: String) {
        showProgress()
        val cmdObj = JSONObject()
        try {
            cmdObj.put("MethodName","OtpMatch")
            cmdObj.put("UserID",userId)
            cmdObj.put("Password",password)
            cmdObj.put("otp",otp)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val strCmd = cmdObj.toString()
        execute(strCmd,OTP_MATCH_REQUEST_CODE)
    }

    /**
     * Status "0" means success in every reply, and any other status shows the "Error Description"
     * text. listwallet and OtpMatch replies are parsed as a JSON object, while walletOtp and
     * DeductBalance replies are parsed as an array whose first element carries the status.
     */
    override fun onResponseHandler(response: String, requestCode: Int) {
        if (requestCode == WALLET_REQUEST_CODE){
           val responseObj = JSONObject(response)
            val status: String = responseObj.getString("Status")
          if (status == "0") {
                // The placeholder is added before the server's wallets, so server entries start at
                // position 1. This matches the position check in onItemSelected.
                val serviceTypePojoSelect = ServiceTypePojo("0","Select Wallet")
                walletList.add(serviceTypePojoSelect)
                val jsonArray = responseObj.getJSONArray("data")
                val size = jsonArray.length()
                // With an empty "data" array the range is empty, and the list holds only the
                // placeholder. optString gives an empty string for a missing Balance or Name.
                for (i in 0 .. size-1){
                    val dataObj = jsonArray.getJSONObject(i)
                    val balance = dataObj.optString("Balance")
                    val name = dataObj.optString("Name")
                    val serviceTypePojo = ServiceTypePojo(balance,name)
                    walletList.add(serviceTypePojo)
                }
              walletAdapter.notifyDataSetChanged()

            } else{
                val statusDesc:String = responseObj.getString("Error Description")
                showToast(statusDesc)
            }
        }
        if (requestCode == FUND_TRANSFER_REQUEST_CODE){
            val responseArr = JSONArray(response)
            val responseObj = responseArr.getJSONObject(0)
            val status: String = responseObj.getString("Status")
            if (status == "0") {
                val statusDesc:String = responseObj.getString("Description")
                showToast(statusDesc)
                // The server's description is shown, then the OTP dialog is opened for the same
                // transfer.
                displayOTPDialog()
            } else{
                val statusDesc:String = responseObj.getString("Error Description")
                showToast(statusDesc)
            }
        }
        if (requestCode == OTP_MATCH_REQUEST_CODE){
            val responseObj = JSONObject(response)
            val status: String = responseObj.getString("Status")
            if (status == "0") {
                // Recipient and amount are read again from the fields at this point, not taken
                // from the walletOtp request. Any edit made while the OTP dialog was open is what
                // DeductBalance sends.
                val toMemberId:TextInputEditText = findViewById(R.id.tie_to_member_id)
                val toMemberIdText = toMemberId.text?.trim()
                val amountText: TextInputEditText = findViewById(R.id.tie_amount)
                val amount = amountText.text?.trim()
                showProgress()
                val cmdObj = JSONObject()
                try {
                    cmdObj.put("MethodName","DeductBalance")
                    cmdObj.put("UserID",userId)
                    cmdObj.put("Password",password)
                    cmdObj.put("walletName",walletName)
                    cmdObj.put("ToMemberId",toMemberIdText)
                    cmdObj.put("Amount",amount)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                val strCmd = cmdObj.toString()
                execute(strCmd,Deduct_Balance_REQUEST_CODE)
            } else{
                val statusDesc:String = responseObj.getString("Error Description")
                showToast(statusDesc)
            }
        }
        // This is the last step, and only its success closes the screen with finish. A failure
        // shows the error and leaves the form as it is.
        if (requestCode == Deduct_Balance_REQUEST_CODE){
            val responseArr = JSONArray(response)
            val responseObj = responseArr.getJSONObject(0)
            val status: String = responseObj.getString("Status")
            if (status == "0") {
                val statusDesc:String = responseObj.getString("Description")
                showToast(statusDesc)
                finish()
            } else{
                val statusDesc:String = responseObj.getString("Error Description")
                showToast(statusDesc)
            }
        }
    }

    /**
     * Every failed request gets the same generic toast, whatever step it was. Nothing is retried,
     * and the flow stops at that step.
     */
    override fun onErrorHandler(err: Throwable) {
        showToast(getString(R.string.request_failed))
    }




}
