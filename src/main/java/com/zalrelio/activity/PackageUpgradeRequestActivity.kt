/*
 * Screen where a signed-in member asks to move to another package. On creation it puts the stored
 * user ID into the member field, binds the spinner to packageList and requests the package list
 * from the server. onResponseHandler tells the two server replies apart by request code: the list
 * reply fills the spinner and shows the current package name, and the upgrade reply either closes
 * the screen or shows the server's message. Choosing an item in the spinner sets packageId, and
 * submit sends the upgrade request only after its checks pass.
 */
package com.zalrelio.activity

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import com.zalrelio.R
import com.zalrelio.pojo.PackagePojo
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PackageUpgradeRequestActivity : BaseActivity(), AdapterView.OnItemSelectedListener {

    val PACKAGE_UPGRADE_REQUEST_CODE = 1001
    private val PACKAGE_REQUEST_CODE = 1003

    /**
     * An empty value means no real package is chosen, and upgradePackage will not send a request
     * while it stays empty.
     */
    var packageId = ""
    lateinit var packageAdapter: ArrayAdapter<PackagePojo>
    /**
     * The adapter shows this same list object, so items added to it show in the spinner once
     * notifyDataSetChanged is called.
     */
    var packageList = ArrayList<PackagePojo>()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_package_upgrade_request)
        setupProgressBar(findViewById(R.id.progressbar))
        setHeader("Package Upgrade Rquest")

        initialize()
        setListener()


    }

    private fun setListener() {

        val packageSpinner = findViewById<Spinner>(R.id.spinner_package)
        packageSpinner.setOnItemSelectedListener(this)

        findViewById<TextView>(R.id.tv_submit).setOnClickListener(View.OnClickListener {

            upgradePackage()
        })

    }

    private fun initialize() {

        findViewById<TextInputEditText>(R.id.et_member_id).setText(getFromPrefs(AppConstant.USER_ID))

        packageAdapter = ArrayAdapter(this@PackageUpgradeRequestActivity, android.R.layout.simple_spinner_dropdown_item, packageList)
        packageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val packageSpinner = findViewById<Spinner>(R.id.spinner_package)
        packageSpinner.setAdapter(packageAdapter)

        getPackage()

    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

        // The !! throws if the callback passes a null parent.
        if (parent!!.id == R.id.spinner_package) {
            // position 0 is the "Select Package" placeholder
            if (position == 0) {
                packageId = ""

            } else {
                // Spinner positions match list indexes because the placeholder sits at index 0.
                // For example, position 2 picks the second package kept from the server reply.
                packageId = packageList.get(position).ID
            }
        }

    }

    override fun onNothingSelected(parent: AdapterView<*>?) {


    }


    private fun getPackage() {

        if (!ConnectionDetector.isConnected(this@PackageUpgradeRequestActivity)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()

            try {
                jsonObject.put("MethodName", "getPackageList")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val inputString: String = jsonObject.toString()

            execute(inputString, PACKAGE_REQUEST_CODE)
        }
    }

    private fun upgradePackage() {

        val networkState = ConnectionDetector.isConnected(this@PackageUpgradeRequestActivity)
        val mobile = getFromPrefs(AppConstant.MOBILE)
        val pwd = getFromPrefs(AppConstant.PASSWORD)
        val passwordEditText = findViewById<TextInputEditText>(R.id.et_password)
        val passwordString = passwordEditText.getText().toString().trim()

        // The checks run in this order and only the first failure is shown. With no package chosen
        // and an empty password, only the package message appears.
        if (TextUtils.isEmpty(packageId)) {
            showValidationMessage(AppConstant.EMPTY_PACKAGE_ERROR_MESSAGE)
        } else if (TextUtils.isEmpty(passwordString)) {
            showValidationMessage(AppConstant.EMPTY_PASSWORD_ERROR)
        } else if (!networkState) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()

            try {
                jsonObject.put("MethodName", "PackageRequest")
                // The stored mobile number and stored password identify the user, while the typed
                // password goes separately as CurrentPassword.
                jsonObject.put("UserID", mobile)
                jsonObject.put("Password", pwd)
                jsonObject.put("UpgardePackageId", packageId)
                jsonObject.put("CurrentPassword", passwordString)

            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val jsonString = jsonObject.toString()
            execute(jsonString, PACKAGE_UPGRADE_REQUEST_CODE)
        }
    }

    private fun showValidationMessage(errorCode: Int) {

        // An error code that matches none of these branches shows nothing.
        if (errorCode == AppConstant.INTERNET_FAILURE) {

            val connectionFailure = getString(R.string.internet_failure)
            showToast(connectionFailure)
        } else if (errorCode == AppConstant.EMPTY_PACKAGE_ERROR_MESSAGE) {

            val error = getString(R.string.empty_package_error_message)
            showToast(error)
        } else if (errorCode == AppConstant.EMPTY_PASSWORD_ERROR) {

            val error = getString(R.string.empty_password_error_message)
            showToast(error)
        }
    }

    override fun onResponseHandler(response: String, requestCode: Int) {

        // The JSONObject constructor throws JSONException when the response is not a JSON object.
        val jsonObject = JSONObject(response)

        if (requestCode == PACKAGE_UPGRADE_REQUEST_CODE) {

            val status = jsonObject.getString("Status")

            // Status "0" means success, so the server message is toasted and finish closes the
            // screen. Otherwise optString gives "" when Message is absent.
            if (status == "0") {

                val message = jsonObject.getString("Message")
                showToast(message)

                finish()

            } else {

                val message = jsonObject.optString("Message")
                showSnack(message)

            }
        } else if (requestCode == PACKAGE_REQUEST_CODE) {

            if (jsonObject.getString("Status") == "0") {


                // This placeholder must be added before the server entries so that position 0
                // means "nothing chosen" in onItemSelected.
                val pojo = PackagePojo("0", "Select Package", "0")
                packageList.add(pojo)

                val jsonArray: JSONArray = jsonObject.getJSONArray("data")

                val jsonArrayLength = jsonArray.length()

                for (i in 0 until jsonArrayLength) {

                    val jsonData: JSONObject = jsonArray.getJSONObject(i)

                    val ID = jsonData.optString("PackageID")
                    val name = jsonData.optString("PackageName")
                    val price = jsonData.optString("Price")

                    val packages = PackagePojo(ID, name, price)
                    // The package with ID "1" is left out of the choices, but it is still checked
                    // below as a possible current package.
                    if (jsonData.optString("PackageID") != "1") {
                        packageList.add(packages)
                    }

                    // The entry whose ID equals the stored package ID names the member's current
                    // package in the read-only field.
                    if (getFromPrefs(AppConstant.PACKAGE_ID) == jsonData.optString("PackageID")) {
                        findViewById<TextInputEditText>(R.id.et_current_package).setText(jsonData.optString("PackageName"))
                    }
                }

                packageAdapter.notifyDataSetChanged()

            } else {

                // getString throws if the reply has no "Error Description" key.
                val errorDescription = jsonObject.getString("Error Description")
                showToast(errorDescription)
            }
        }
    }

    override fun onErrorHandler(err: Throwable) {
        // Every failed request shows the same generic message, whichever request it was.
        showToast(getString(R.string.request_failed))
    }

}
