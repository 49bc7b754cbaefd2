/*
 * Shows the signed-in member's pins of one status in a pull-to-refresh list. onCreate hands the
 * progress bar to BaseActivity and builds the list, then search posts a GetPinAvailableList
 * request through BaseActivity.execute. The reply comes back on the main thread to
 * onResponseHandler, which refills pinList (the same list object the adapter was built on) and
 * tells the adapter to redraw. A pull to refresh resets the page and repeats the request. The
 * refresh spinner is stopped on every outcome: no connection, a handled reply, or a failure.
 */
package com.zalrelio.activity

import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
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
import org.json.JSONException
import org.json.JSONObject

class AvailablePinActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Both credentials are read from preferences in initialize: the stored value, or
     * AppConstant.DEFAULT_VALUE when none is stored. They go into every list request.
     */
    private var userId: String = ""
    private var password: String = ""
    private var status: String = "Available"
    /**
     * Tags this screen's request, so onResponseHandler ignores replies under any other code, such
     * as BaseActivity's GET_BALANCE_REQUEST_CODE.
     */
    private val PIN_LIST_REQUEST_CODE = 1
    val PAGE_START = 0
    /**
     * Sent as NoOfRecords; onRefresh puts it back to PAGE_START, which is 0.
     */
    private var currentPage = PAGE_START
    /**
     * The adapter holds this same list object, so it has to be changed in place rather than
     * replaced for notifyDataSetChanged to show the new rows.
     */
    var pinList = ArrayList<PinTransferPojo>()
    lateinit var adapter: PinTransferAdapter
    lateinit var linearLayoutManger: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_team)
        // Must come before search, because search calls showProgress, which reads the lateinit
        // progressBar.
        setupProgressBar(findViewById(R.id.progressbar))
        initialize()
    }

    private fun initialize() {
        // "Available" or "Used"
        status = intent.getStringExtra("Status") ?: "Available"
        setHeader(status + " Pin")
        // Only the list applies here: no filters and no transfer controls
        findViewById<Spinner>(R.id.spinner_level).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_date).visibility = View.GONE
        findViewById<TextView>(R.id.tv_header_msg).visibility = View.GONE
        findViewById<TextInputLayout>(R.id.til_to_member).visibility = View.GONE
        findViewById<Button>(R.id.button_search).visibility = View.GONE
        userId = getFromPrefs(AppConstant.USER_ID)
        password = getFromPrefs(AppConstant.PASSWORD)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener(this)
        adapter = PinTransferAdapter(pinList)
        linearLayoutManger = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = linearLayoutManger
        findViewById<RecyclerView>(R.id.recycler_view).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // The first load starts only after the adapter is attached, so the reply always has a list
        // to fill.
        search()
    }

    private fun search() {
        // Offline, no request is sent and the spinner is stopped here; without that, a pull to
        // refresh would keep spinning.
        if (!ConnectionDetector.isConnected(this)) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.put("MethodName", "GetPinAvailableList")
                jsonObject.put("UserID", userId)
                jsonObject.put("Password", password)
                // With currentPage at 0, the body carries MethodName GetPinAvailableList, the two
                // credentials, NoOfRecords 0 and the status, for example Available.
                jsonObject.put("NoOfRecords", currentPage)
                jsonObject.put("Status", status)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            execute(jsonObject.toString(), PIN_LIST_REQUEST_CODE)
        }
    }

    override fun onResponseHandler(response: String, requestCode: Int) {
        if (requestCode == PIN_LIST_REQUEST_CODE) {
            try {
                // The old rows are dropped before parsing, so an error status or a malformed reply
                // ends with an empty list rather than stale rows.
                pinList.clear()
                val jsonResponse = JSONObject(response)
                // A Status of "0" means success; any other value shows the server's Error
                // Description text instead.
                if (jsonResponse.getString("Status") == "0") {
                    val jsonArray = jsonResponse.getJSONArray("data")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        // Every field is read with getString, so a row missing a key throws and
                        // ends the loop. Rows added before it stay and are still shown.
                        val pinTransferPojo = PinTransferPojo(
                            jsonObject.getString("pin_master_id"),
                            jsonObject.getString("serial_number"),
                            jsonObject.getString("pin_number"),
                            jsonObject.getString("package_name"),
                            jsonObject.getString("for_member_iD"),
                            jsonObject.getString("for_member_name"),
                            jsonObject.getString("pin_status"),
                            jsonObject.getString("status"),
                            false
                        )
                        pinList.add(pinTransferPojo)
                    }
                } else {
                    showToast(jsonResponse.getString("Error Description"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Runs after the try, so the spinner stops and the adapter redraws whether parsing
            // succeeded or not.
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            adapter.notifyDataSetChanged()
        }
    }

    override fun onErrorHandler(err: Throwable) {
        // BaseActivity has already hidden the progress bar before calling this; only the refresh
        // spinner is left to stop.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
    }

    private fun showValidationMessage(errorCode: Int) {
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            showToast(getString(R.string.internet_failure))
        }
    }

    override fun onRefresh() {
        // Reset first, so the repeated request asks from the start.
        currentPage = PAGE_START
        adapter.clear()
        search()
    }
}
