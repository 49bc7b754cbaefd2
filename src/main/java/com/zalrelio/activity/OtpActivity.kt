/*
 * Runs a one-time-password sign-in step: it reads the mobile number and password from the
 * launching Intent, gathers the device IMEI and a non-loopback IP address, and sends JSON requests
 * through the inherited execute call, tagging each one with a request code. Replies come back
 * through onResponseHandler, which uses that code to tell a resend-OTP reply from a submit reply.
 * A successful submit saves the returned profile, plus the IMEI and IP held in fields, into
 * preferences and opens MainActivity. The IMEI may only be filled later, from the permission
 * callback, so it stays empty until READ_PHONE_STATE is granted.
 */
package com.zalrelio.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentManager
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.ProgressBar
import com.google.gson.Gson
import com.zalrelio.R
import com.zalrelio.pojo.LoginResponse
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector
import java.net.NetworkInterface
import java.net.SocketException
import kotlinx.android.synthetic.main.activity_otp.*
import org.json.JSONException
import org.json.JSONObject

class OtpActivity : BaseActivity() {

    /**
     * Request codes are passed to execute and echoed back to onResponseHandler. They must stay
     * distinct so that the two kinds of reply are parsed differently.
     */
    val GET_OTP_REQUEST_CODE = 1003
    val SUBMIT_OTP_REQUEST_CODE = 1004
    val TAG = OtpActivity::class.java.simpleName
    private var fragmentManager: FragmentManager = supportFragmentManager
    /**
     * These are filled from the Intent in initialize and sent as UserID (and Password) in every
     * request.
     */
    private var mobile = ""
    private var password = ""

    /**
     * IMEINumber stays empty until doPermissionGrantedStuffs runs. It is saved to preferences as
     * it stands, so a submit made before the permission is granted stores an empty value.
     */
    var IMEINumber: String = ""
    var ipAddress = ""
    /**
     * onRequestPermissionsResult matches on this code, so every permission request in this class
     * uses this same field.
     */
    private var MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)
        initialize()
        setClickListeners()
    }

    private fun initialize() {
        setHeader("OTP")


        val progressBar: ProgressBar = findViewById(R.id.progressbar)
        setupProgressBar(progressBar)

        // The extra "From" names the launching screen. Only the exact value
        // CreateReatailerActivity suppresses the automatic OTP request below.
        val activityName = intent.getStringExtra("From")
        mobile = intent.getStringExtra("Mobile")
        password = intent.getStringExtra("Password")


        // Both run before any request is sent, so ipAddress is already set when submitOtp reads
        // it; the IMEI may still be pending on the permission dialog.
        loadIMEI()
        ipAddress = getMobileIPAddress()

        // The OTP is requested automatically unless coming from retailer creation
        if (!activityName.equals("CreateReatailerActivity")) {
            // When this is skipped, the user gets an OTP only by tapping resend, which calls the
            // same method.
            getOtp()
        }


    }


    private fun setClickListeners() {


        // Each tap builds a fresh request from the current field values.
        tv_resend_otp.setOnClickListener {
            getOtp()
        }


        btn_submit.setOnClickListener {
            submitOtp()
        }


    }


    /**
     * Both paths end in doPermissionGrantedStuffs: directly when the permission is already
     * granted, or later through onRequestPermissionsResult.
     */
    private fun loadIMEI() {
        // Check if the READ_PHONE_STATE permission is already available.
        if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // READ_PHONE_STATE permission has not been granted.
            requestReadPhoneStatePermission()
        } else {
            // READ_PHONE_STATE permission is already been granted.
            doPermissionGrantedStuffs()
        }
    }


    private fun requestReadPhoneStatePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE)) {

            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            AlertDialog.Builder(this)
                    .setTitle("Permission Request")
                    .setMessage(getString(R.string.permission_read_phone_state_rationale))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes) { dialog, _ ->
                        // Request the permission. The callback method gets
                        // the result of the request.
                        ActivityCompat.requestPermissions(this,
                                arrayOf(Manifest.permission.READ_PHONE_STATE),
                                MY_PERMISSIONS_REQUEST_READ_PHONE_STATE)
                    }
                    .show()
        } else {
            // READ_PHONE_STATE permission has not been granted yet. Request it directly.
            // The callback method gets the result of the request.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE),
                    MY_PERMISSIONS_REQUEST_READ_PHONE_STATE)
        }
    }


    /**
     * Only a one-entry result holding PERMISSION_GRANTED counts as success. An empty array, which
     * Android delivers when the request is interrupted, falls into the refusal branch.
     */
    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                                   grantResults: IntArray) {
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_PHONE_STATE) {
            // Check if the only required permission has been granted
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doPermissionGrantedStuffs()
            } else {
                val msg = getString(R.string.permissions_not_granted_read_phone_state)
                // Once the user has chosen not to be asked again, asking again is refused at once.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))
                    // While a rationale can still be shown, the dialog asks again. Otherwise only
                    // a toast appears, and the IMEI stays empty.
                    alertAlert(msg)
                else
                    showToast(msg)
            }
        }
    }

    /**
     * The dialog's only button repeats the permission request. This leads back into
     * onRequestPermissionsResult until the user grants it or chooses not to be asked again.
     */
    private fun alertAlert(msg: String) {
        AlertDialog.Builder(this)
                .setTitle("Permission Request")
                .setMessage(msg).setCancelable(false)
                .setPositiveButton(android.R.string.yes) { dialog, which ->
                    ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.READ_PHONE_STATE),
                            MY_PERMISSIONS_REQUEST_READ_PHONE_STATE)
                }
                .show()
    }


    /**
     * From Android O (API 26) on, TelephonyManager.imei is used, and deviceId below that. A null
     * result becomes an empty string.
     */
    fun doPermissionGrantedStuffs() {
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            IMEINumber = telephonyManager.imei ?: ""
        else
            IMEINumber = telephonyManager.deviceId ?: ""

    }

    /**
     * Returns the first non-loopback address of the first interface that has one, in enumeration
     * order, so it may be IPv6 or IPv4. It returns an empty string when no such address exists or
     * when enumeration throws SocketException.
     */
    fun getMobileIPAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val inetAddresses = networkInterface.inetAddresses
                while (inetAddresses.hasMoreElements()) {
                    val inetAddress = inetAddresses.nextElement()
                    if (!inetAddress.isLoopbackAddress) {
                        val ip = inetAddress.hostAddress
                        return ip
                    }
                }
            }
        } catch (ex: SocketException) {
            Log.e("IP Address", "Exception in Get IP Address: " + ex.toString())
        }

        return ""
    }


    /**
     * An OTP made only of spaces trims to empty and is rejected first. Connectivity is checked
     * next, and only then is progress shown and the request sent.
     */
    private fun submitOtp() {

        val isNetworkConnected = ConnectionDetector.isConnected(this)
        val otp = et_otp.text.toString().trim()

        if (otp.length == 0) {
            showValidationMessage(AppConstant.EMPTY_OTP_ERROR)

        } else if (!isNetworkConnected) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonParam = JSONObject()
            try {

                // The payload carries the stored mobile number and password together with the
                // entered OTP and the IP address. The reply arrives tagged
                // SUBMIT_OTP_REQUEST_CODE.
                jsonParam.put("MethodName", "getotp")
                jsonParam.put("UserID", mobile)
                jsonParam.put("Password", password)
                jsonParam.put("OTP", otp)
                jsonParam.put("IPAddress", ipAddress)

            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // If a put threw, the partly filled object is still serialized and sent.
            val jsonString = jsonParam.toString()
            execute(jsonString, SUBMIT_OTP_REQUEST_CODE)
        }
    }


    /**
     * Asks for a new OTP using only the method name and UserID. The reply shows the server's text
     * whether it succeeds or fails.
     */
    private fun getOtp() {

        val isNetworkConnected = ConnectionDetector.isConnected(this)


        if (!isNetworkConnected) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonParam = JSONObject()
            try {

                jsonParam.put("MethodName", "resendotp")
                jsonParam.put("UserID", mobile)


            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val jsonString = jsonParam.toString()
            execute(jsonString, GET_OTP_REQUEST_CODE)
        }
    }


    override fun onResponseHandler(response: String, requestCode: Int) {

        try {

            // In either branch, a parse failure, a missing key or a null field throws and lands in
            // the catch below, which reports a generic failure through onErrorHandler.
            if (requestCode == SUBMIT_OTP_REQUEST_CODE) {

                val jsonObject = JSONObject(response)

                val loginResponse = Gson().fromJson<LoginResponse>(jsonObject.toString(), LoginResponse::class.java)

                // A status of "0" is success and stores the profile. Any other value shows
                // errorDescription, and a null description throws into the catch below.
                if (loginResponse.status.equals("0")) {
                    updateUserInSharedPref(loginResponse)
                } else {
                    showToast(loginResponse.errorDescription!!)
                }

            } else if (requestCode == GET_OTP_REQUEST_CODE) {

                val jsonObject = JSONObject(response)
                // The same "0" success rule applies, but here the status is read by raw key, and
                // the message key differs between the success reply and the failure reply.
                if (jsonObject.getString("Status").equals("0")) {
                    showToast(jsonObject.getString("Descritpiton"))
                } else {
                    showToast(jsonObject.getString("Error Descritpiton"))
                }

            }

        } catch (e: Exception) {
            println(e.printStackTrace())
            onErrorHandler(e)
        }

    }

    /**
     * This is also reached from the catch in onResponseHandler. It logs the message under this
     * class's tag and shows one fixed failure text.
     */
    override fun onErrorHandler(err: Throwable) {
        Log.e("$TAG Error ", err.message)
        showToast(getString(R.string.request_failed))
    }



    /**
     * memberID, name, mobile and password are required. If one is null, a NullPointerException
     * stops the writes partway, leaving the earlier keys saved, and propagates to
     * onResponseHandler's catch. The other fields default to empty strings.
     */
    private fun updateUserInSharedPref(loginResponse: LoginResponse?) {
        saveIntoPrefs(AppConstant.USER_ID, loginResponse?.memberID!!)
        saveIntoPrefs(AppConstant.NAME, loginResponse?.name!!)
        saveIntoPrefs(AppConstant.First_Name, loginResponse?.firstName ?: "")
        saveIntoPrefs(AppConstant.Last_Name, loginResponse?.lastName ?: "")
        saveIntoPrefs(AppConstant.EMAIL, loginResponse?.email ?: "")
        saveIntoPrefs(AppConstant.MOBILE, loginResponse?.mobile!!)
        saveIntoPrefs(AppConstant.BALANCE, loginResponse?.balance ?: "")
        saveIntoPrefs(AppConstant.ADDRESS, loginResponse?.address ?: "")
        saveIntoPrefs(AppConstant.PICTURE, loginResponse?.picture ?: "")
        saveIntoPrefs(AppConstant.DATE_OF_BIRTH, loginResponse?.dateOfBirth ?: "")
        saveIntoPrefs(AppConstant.PACKAGE_ID, loginResponse?.packageID ?: "")
        saveIntoPrefs(AppConstant.MEMBER_TYPE_ID, loginResponse?.memberTypeID ?: "")
        saveIntoPrefs(AppConstant.PASSWORD, loginResponse?.password!!)
        saveIntoPrefs(AppConstant.IMEIid, IMEINumber)
        saveIntoPrefs(AppConstant.IPADDRESS, ipAddress)

        // finish removes this screen from the back stack, so pressing Back in MainActivity does
        // not return to OTP entry.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }



    /**
     * Maps a code to a toast. Any code other than these two shows nothing.
     */
    private fun showValidationMessage(errorCode: Int) {
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            showToast(getString(R.string.internet_failure))
        }else if (errorCode == AppConstant.EMPTY_OTP_ERROR) {
            showToast(getString(R.string.empty_otp_error_message))
        }
    }


}
