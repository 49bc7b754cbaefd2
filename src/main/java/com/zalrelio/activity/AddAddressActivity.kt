/*
 * Collects a new address from a form and hands it back to the calling activity as an AddressPojo
 * extra with RESULT_OK. On creation, two spinners are bound to adapters over stateList and
 * districtList, each list is seeded with a placeholder at index 0, and the state list is
 * requested. Picking a state resets the districts and requests that state's districts. Both
 * requests go through execute with their own request code, and onResponseHandler uses that code to
 * choose which list to fill. saveAddress checks the fields in a fixed order, shows the first
 * failure through showValidationMessage, and finishes only when every check passes.
 */
package com.zalrelio.activity

import android.app.Activity
import android.content.Intent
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
import com.zalrelio.pojo.AddressPojo
import com.zalrelio.pojo.ServiceTypePojo
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector
import org.json.JSONException
import org.json.JSONObject

class AddAddressActivity : BaseActivity(), AdapterView.OnItemSelectedListener {
    /**
     * state and district hold the selected IDs, and an empty string means nothing chosen, which
     * saveAddress rejects. stateName and districtName hold the display names copied into the
     * result.
     */
    var state: String = ""
    var stateName: String = ""
    var district: String = ""
    var districtName: String = ""
    /**
     * Assigned in initialize, so clearState and clearDistrict must not run before it.
     */
    lateinit var districtAdapter: ArrayAdapter<ServiceTypePojo>
    lateinit var stateAdapter: ArrayAdapter<ServiceTypePojo>
    /**
     * These lists back the adapters directly, so they are changed in place and followed by
     * notifyDataSetChanged. Assigning a new list would leave the adapter showing the old one.
     */
    var districtList: ArrayList<ServiceTypePojo> = arrayListOf()
    var stateList: ArrayList<ServiceTypePojo> = arrayListOf()
    /**
     * Passed with each request and echoed back so onResponseHandler can tell state responses from
     * district responses.
     */
    private val STATE_REQUEST_CODE = 1001
    private val DISTRICT_REQUEST_CODE = 1002

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_address)

        val progressBar = findViewById<ProgressBar>(R.id.progressbar)
        setupProgressBar(progressBar)

        setHeader("Add a new address")

        // initialize binds the spinners and sends the state request before setListener attaches
        // the selection and save handlers.
        initialize()
        setListener()
    }

    private fun initialize() {
        stateAdapter = ArrayAdapter(this@AddAddressActivity, android.R.layout.simple_spinner_dropdown_item, stateList)
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val stateSpinner = findViewById<Spinner>(R.id.spinner_state)
        stateSpinner.adapter = stateAdapter

        districtAdapter = ArrayAdapter(this@AddAddressActivity, android.R.layout.simple_spinner_dropdown_item, districtList)
        districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val citySpinner = findViewById<Spinner>(R.id.spinner_district)
        citySpinner.adapter = districtAdapter

        // Runs after stateAdapter exists and before the request, so the placeholder sits at index
        // 0 and fetched states are appended after it.
        clearState()
        requestStates()
    }

    private fun setListener() {
        findViewById<TextView>(R.id.tv_save).setOnClickListener { saveAddress() }
        val stateSpinner = findViewById<Spinner>(R.id.spinner_state)
        stateSpinner.setOnItemSelectedListener(this)
        val citySpinner = findViewById<Spinner>(R.id.spinner_district)
        citySpinner.setOnItemSelectedListener(this)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Both spinners share this listener and are told apart by view id.
        when (parent!!.id) {
            R.id.spinner_state -> {
                // Districts are reset on every state selection, including the placeholder, so a
                // district from the previous state cannot carry over.
                clearDistrict()
                // Position 0 is the placeholder. For example, choosing position 3 stores
                // stateList[3]'s ID and name and requests its districts.
                if (position != 0) {
                    state = stateList[position].serviceTypeID
                    stateName = stateList[position].serviceTypeName
                    getDistrict(state)
                } else {
                    state = ""
                }
            }
            R.id.spinner_district -> {
                if (position != 0) {
                    district = districtList[position].serviceTypeID
                    districtName = districtList[position].serviceTypeName
                } else {
                    district = ""
                }
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * Leaves the list holding only the placeholder with ID "0" and clears the selected district
     * ID. Fetched districts are later appended after the placeholder.
     */
    fun clearDistrict() {
        district = ""
        districtList.clear()
        val placeholder = ServiceTypePojo("0", "Select District")
        districtList.add(placeholder)
        districtAdapter.notifyDataSetChanged()
    }

    fun clearState() {
        state = ""
        stateList.clear()
        val states = ServiceTypePojo("0", "Select State")
        stateList.add(states)
        stateAdapter.notifyDataSetChanged()
    }

    /**
     * Without a connection, the method returns before showProgress, and the state spinner keeps
     * only its placeholder.
     */
    private fun requestStates() {
        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
            return
        }
        showProgress()
        val requestObject = JSONObject()
        // If put throws, the trace is printed and the request is still sent with whatever keys
        // were added.
        try {
            requestObject.put("MethodName", "GetState")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val request = requestObject.toString()
        execute(request, STATE_REQUEST_CODE)
    }

    /**
     * Same request shape as requestStates, plus the selected state's ID.
     */
    private fun getDistrict(stateId: String) {
        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
            return
        }

        showProgress()
        val requestObject = JSONObject()
        try {
            requestObject.put("MethodName", "GetDistrict")
            requestObject.put("StateID", stateId)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val request = requestObject.toString()
        execute(request, DISTRICT_REQUEST_CODE)
    }

    /**
     * All fields are read before any check. The order of the checks decides which message appears
     * when several fields are missing. address2 is never checked, so it may be empty.
     */
    private fun saveAddress() {
        val userId = getFromPrefs(AppConstant.USER_ID)
        val isInternetAvailable = ConnectionDetector.isConnected(this)
        val name = findViewById<TextInputEditText>(R.id.et_name).text.toString().trim()
        val mobile = findViewById<TextInputEditText>(R.id.et_mobile).text.toString().trim()
        val email = findViewById<TextInputEditText>(R.id.et_email).text.toString().trim()
        val address1 = findViewById<TextInputEditText>(R.id.et_address1).text.toString().trim()
        val address2 = findViewById<TextInputEditText>(R.id.et_address2).text.toString().trim()
        val zip = findViewById<TextInputEditText>(R.id.et_pincode).text.toString().trim()
        if (!isInternetAvailable) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
            return
        }
        if (TextUtils.isEmpty(name)) {
            showValidationMessage(AppConstant.EMPTY_FIRST_NAME_ERROR)
            return
        }
        if (TextUtils.isEmpty(mobile)) {
            showValidationMessage(AppConstant.EMPTY_MOBILE_ERROR)
            return
        }
        // Only length is checked, after trimming. For example, "98765" (5 chars) fails, while any
        // 10 or more characters pass.
        if (mobile.length < 10) {
            showValidationMessage(AppConstant.INVALID_MOBILE_ERROR)
            return
        }
        if (TextUtils.isEmpty(email)) {
            showValidationMessage(AppConstant.EMPTY_EMAIL_ERROR)
            return
        }

        // State and district are checked through the stored IDs, which onItemSelected sets only
        // for non-placeholder positions.
        if (TextUtils.isEmpty(state)) {
            showValidationMessage(AppConstant.EMPTY_STATE_ERROR)
            return
        }

        if (TextUtils.isEmpty(district)) {
            showValidationMessage(AppConstant.EMPTY_CITY_ERROR)
            return
        }

        if (TextUtils.isEmpty(address1)) {
            showValidationMessage(AppConstant.EMPTY_ADDRESS1_ERROR)
            return
        }

        if (TextUtils.isEmpty(zip)) {
            showValidationMessage(AppConstant.EMPTY_ZIP_ERROR)
            return
        }

        // The arguments are positional and must match AddressPojo's constructor order. userId
        // comes from prefs, the names and IDs come from the spinners, and the country is fixed as
        // "India".
        val addressPojo = AddressPojo("", userId, email, name, districtName, stateName, zip, mobile, "India", address1, address2, state, district)
        val returnIntent = Intent()
        // The caller reads the result under EXTRA_ADD_ADDRESS. putExtra with an object requires
        // AddressPojo to be Serializable or Parcelable.
        returnIntent.putExtra(EXTRA_ADD_ADDRESS, addressPojo)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    /**
     * Maps each validation code to a string resource and shows it as a toast. A code not listed
     * here shows nothing.
     */
    private fun showValidationMessage(errorCode: Int) {
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            val errorMessage = getString(R.string.internet_failure)
            showToast(errorMessage)
        } else if (errorCode == AppConstant.EMPTY_FIRST_NAME_ERROR) {
            val errorMessage = getString(R.string.empty_full_name_error_message)
            showToast(errorMessage)
        } else if (errorCode == AppConstant.EMPTY_EMAIL_ERROR) {
            val errorMessage = getString(R.string.empty_email_error_message)
            showToast(errorMessage)
        } else if (errorCode == AppConstant.EMPTY_MOBILE_ERROR) {
            val errorMessage = getString(R.string.empty_mobile_error_message)
            showToast(errorMessage)
        } else if (errorCode == AppConstant.INVALID_MOBILE_ERROR) {
            val errorMessage = getString(R.string.invalid_mobile_error_message)
            showToast(errorMessage)
        } else if (errorCode == AppConstant.EMPTY_STATE_ERROR) {
            val errorMessage = getString(R.string.empty_state_error_message)
            showToast(errorMessage)
        } else if (errorCode == AppConstant.EMPTY_CITY_ERROR) {
            val errorMessage = getString(R.string.empty_city_error_message)
            showToast(errorMessage)
        } else if (errorCode == AppConstant.EMPTY_ADDRESS1_ERROR) {
            val errorMessage = getString(R.string.empty_address1_error_message)
            showToast(errorMessage)
        } else if (errorCode == AppConstant.EMPTY_ZIP_ERROR) {
            val errorMessage = getString(R.string.empty_zip_error_message)
            showToast(errorMessage)
        }
    }

    /**
     * A response that is not valid JSON, or lacks "Status", makes the JSONObject constructor or
     * getString throw, and that exception is not caught here. A "Status" of "0" is treated as
     * success.
     */
    override fun onResponseHandler(response: String, requestCode: Int) {
        val result = JSONObject(response)
        if (requestCode == STATE_REQUEST_CODE) {
            if (result.getString("Status") == "0") {
                val states = result.getJSONArray("data")
                // Items are appended, not replacing the list, so the index 0 placeholder keeps its
                // place.
                for (i in 0 until states.length()) {
                    val each = states.getJSONObject(i)
                    val Id = each.optString("StateID")
                    val typeName = each.optString("StateName")
                    val statePojo = ServiceTypePojo(Id, typeName)
                    stateList.add(statePojo)
                }
                stateAdapter.notifyDataSetChanged()
            } else {
                // On a non-"0" status, the server's "Error Description" text is shown as is.
                val errorMessage = result.getString("Error Description")
                showToast(errorMessage)
            }
        } else if (requestCode == DISTRICT_REQUEST_CODE) {
            if (result.getString("Status") == "0") {
                val districts = result.getJSONArray("data")
                // District entries are read from CityID and CityName and appended after the
                // placeholder left by clearDistrict.
                for (i in 0 until districts.length()) {
                    val each = districts.getJSONObject(i)
                    val Id = each.optString("CityID")
                    val typeName = each.optString("CityName")
                    val districtPojo = ServiceTypePojo(Id, typeName)
                    districtList.add(districtPojo)
                }
                districtAdapter.notifyDataSetChanged()
            } else {
                val errorMessage = result.getString("Error Description")
                showToast(errorMessage)
            }
        }
    }

    /**
     * Any failed request, state or district, shows the same generic message, and the lists stay as
     * they were.
     */
    override fun onErrorHandler(err: Throwable) {
        showToast(getString(R.string.request_failed))
    }


    companion object {
        val EXTRA_ADD_ADDRESS = "add_address"
    }
}
