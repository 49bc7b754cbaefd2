/*
 * Lists the user's available PINs and transfers the selected ones to another member. It reuses the
 * my-team layout, hiding its level, date and header controls and relabelling its search button as
 * Transfer. Both operations build a JSON request carrying the stored user id and password and pass
 * it to execute with a request code, and onResponseHandler later dispatches on that code. The list
 * reply refills pinList, the list the adapter was built on, and notifyDataSetChanged then shows
 * the new rows. A successful transfer calls search again, and pull-to-refresh resets the page and
 * clears the adapter before sending the same list request.
 */
package com.zalrelio.activity

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.zalrelio.R
import com.zalrelio.adapter.PinTransferAdapter
import com.zalrelio.pojo.PinTransferPojo
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PinTransferActivity(): BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    private var userId: String = ""
    private var password: String = ""
    /**
     * The request codes let onResponseHandler tell the list reply (1) from the transfer reply (2),
     * so the two values must stay distinct.
     */
    private var PIN_LIST_REQUEST_CODE:Int=1
    private var TRANSFER_PIN_REQUEST_CODE:Int=2
    val PAGE_START = 0
    private var isLoading = false
    private var isLastPage = false
    /**
     * This value is sent as NoOfRecords in the list request, and onRefresh resets it to
     * PAGE_START, which is 0.
     */
    private var currentPage = PAGE_START
    /**
     * The list is passed to the adapter in initialize and refilled in place by onResponseHandler
     * before notifyDataSetChanged is called.
     */
    var pinList = ArrayList<PinTransferPojo>()
    lateinit var adapter: PinTransferAdapter
    lateinit var linearLayoutManger: LinearLayoutManager
    /**
     * Called when the activity is first created.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_team)
        setupProgressBar(findViewById(R.id.progressbar))
        initialize()
        setListener()
    }

    private fun setListener() {

    }

    private fun initialize() {
        setHeader("PIN Transfer")
        // The shared layout carries level, date and header controls that this screen doesn't use,
        // while the to-member field and the button are shown and relabelled for transfer.
        findViewById<Spinner>(R.id.spinner_level).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_date).visibility = View.GONE
        findViewById<TextView>(R.id.tv_header_msg).visibility = View.GONE
        findViewById<TextInputLayout>(R.id.til_to_member).visibility = View.VISIBLE
        findViewById<Button>(R.id.button_search).visibility = View.VISIBLE
        findViewById<Button>(R.id.button_search).text = "Transfer"
        // The credentials are read from preferences once here and sent in every request body.
        userId = getFromPrefs(AppConstant.USER_ID)
        password = getFromPrefs(AppConstant.PASSWORD)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener(this)
        adapter = PinTransferAdapter(pinList)
        linearLayoutManger = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycler_view).setLayoutManager(linearLayoutManger)
        findViewById<RecyclerView>(R.id.recycler_view).setItemAnimator(DefaultItemAnimator())
        findViewById<RecyclerView>(R.id.recycler_view).setAdapter(adapter)
        findViewById<Button>(R.id.button_search).setOnClickListener { view ->
            transferPins()
        }
        // The pin list loads at once, and search depends on the userId and password read above.
        search()
    }

    private fun transferPins() {
        var isConnected = ConnectionDetector.isConnected(this)
        // The pin array is built before validation: two selected pins with ids 11 and 12 become
        // [{"PinMasterID":"11"},{"PinMasterID":"12"}].
        var jsonArray = JSONArray()
        var selectedPinList = adapter.getSelectedPin()
        for (obj in selectedPinList) {
            val jsonObject = JSONObject()
            jsonObject.put("PinMasterID",obj.pinMasterId)
            jsonArray.put(jsonObject)
        }
        var toMember = findViewById<TextInputEditText>(R.id.et_member).text.toString()
        // The checks run in order and only the first failing one shows a toast, so a blank member
        // id is reported before an empty selection, and an empty selection before missing
        // connectivity.
        if (TextUtils.isEmpty(toMember)) {
            showToast("To Member Id cannot be blank.")
        }else if (selectedPinList.size==0){
            showToast("Select atleast one Pin")
        }
        else if (!isConnected) {
            var error_message = getString(R.string.internet_failure);
            showToast(error_message)
        }
        else {
            showProgress()
            var jsonObject = JSONObject()
            try {
                jsonObject.put("MethodName", "PinTransfer")
                jsonObject.put("UserID", userId)
                jsonObject.put("Password", password)
                jsonObject.put("PinMasterId", jsonArray)
                jsonObject.put("ToMemberId", toMember)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            var requestString = jsonObject.toString()
            // The reply comes back to onResponseHandler under TRANSFER_PIN_REQUEST_CODE.
            execute(requestString, TRANSFER_PIN_REQUEST_CODE)

        }
    }

    private fun search() {
        var isConnected = ConnectionDetector.isConnected(this)
        if (!isConnected) {
            var error_message = getString(R.string.internet_failure);
            showToast(error_message)
            // This stops the pull-to-refresh spinner, because no response will arrive to stop it.
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setRefreshing(false)
        } else {
            showProgress()
            var jsonObject = JSONObject()
            try {
                jsonObject.put("MethodName", "GetPinAvailableList")
                jsonObject.put("UserID", userId)
                jsonObject.put("Password", password)
                jsonObject.put("NoOfRecords", currentPage)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            var requestString = jsonObject.toString()
            execute(requestString, PIN_LIST_REQUEST_CODE)

        }

    }

    override fun onResponseHandler(response: String, requestCode: Int) {
        if (requestCode == PIN_LIST_REQUEST_CODE) {
            try {
                // The list is cleared before parsing, so an error status or a malformed reply
                // leaves it empty instead of showing the previous pins.
                pinList.clear()
                val jsonResponse = JSONObject(response)
                // A Status of "0" means success; any other value carries its reason under the
                // "Error Description" key.
                if (jsonResponse.getString("Status") == "0") {
                    val jsonArray = jsonResponse.getJSONArray("data")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val pinMasterId = jsonObject.getString("pin_master_id")
                        val serialNumber = jsonObject.getString("serial_number")
                        val pinNumber = jsonObject.getString("pin_number")
                        val packageName = jsonObject.getString("package_name")
                        val forMemberId = jsonObject.getString("for_member_iD")
                        val forMemberName = jsonObject.getString("for_member_name")
                        val pinStatus = jsonObject.getString("pin_status")
                        val status = jsonObject.getString("status")
                        // Every row starts unselected, so a reload drops any earlier selection.
                        var selected = false
                        val pinTransferPojo = PinTransferPojo(
                            pinMasterId,
                            serialNumber,
                            pinNumber,
                            packageName,
                            forMemberId,
                            forMemberName,
                            pinStatus,
                            status,
                            selected
                        )
                        pinList.add(pinTransferPojo)
                    }
                } else {
                    val errorDescription =
                        jsonResponse.getString("Error Description")
                    showToast(errorDescription)
                }
                findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setRefreshing(false)
                adapter.notifyDataSetChanged()
            } catch (e: Exception) {
                e.printStackTrace()
                adapter.notifyDataSetChanged()
                // A parse failure or a missing key also goes through onErrorHandler, which stops
                // the refresh spinner and shows the generic failure toast.
                onErrorHandler(e)
            }

        } else if (requestCode == TRANSFER_PIN_REQUEST_CODE) {
            try {
                val jsonResponse = JSONObject(response)
                // On success the list is requested again so it reflects the transfer; for this
                // reply, the failure text is read from "Message" as well.
                if (jsonResponse.getString("Status") == "0") {
                    val message =
                        jsonResponse.getString("Message")
                    showToast(message)
                    search()
                } else {
                    val errorDescription =
                        jsonResponse.getString("Message")
                    showToast(errorDescription)
                }
            } catch (e: Exception) {
                // Unlike the list branch, a malformed transfer reply is only logged and no toast
                // is shown.
                e.printStackTrace()
            }
        }
    }

    override fun onErrorHandler(err: Throwable) {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setRefreshing(false)
        showToast(getString(R.string.request_failed))
    }

    /**
     * This maps AppConstant error codes to string resources, and a code it doesn't match shows
     * nothing.
     */
    private fun showValidationMessage(error_code: Int) {
        if (error_code == AppConstant.INTERNET_FAILURE) {
            var error_message = getString(R.string.internet_failure);
            showToast(error_message)
        } else if (error_code == AppConstant.EMPTY_FROM_DATE_ERROR_MESSAGE) {
            var error_message = getString(R.string.empty_from_date_error_message);
            showToast(error_message)
        }else if (error_code == AppConstant.EMPTY_TO_DATE_ERROR_MESSAGE) {
            var error_message = getString(R.string.empty_to_date_error_message);
            showToast(error_message)
        }

    }

    override fun onRefresh() {
        // Paging is reset and the adapter emptied before the list is requested again.
        currentPage = PAGE_START
        isLastPage = false
        adapter.clear()
        search()
    }
}
