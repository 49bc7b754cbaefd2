/*
 * Shows the line items of one order, whose id comes from the launching intent's "ID" extra.
 * initialize() hides the search widgets, binds the RecyclerView to orderList through
 * MyOrderAdapter and fires one request at once. search() builds a JSON request and passes it to
 * the inherited execute() with MY_ORDERS_REQUEST_CODE. onResponseHandler() then refills the shared
 * list in place and notifies the adapter, while onErrorHandler() only stops the refresh spinner.
 */
package com.zalrelio.activity

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.zalrelio.R
import com.zalrelio.adapter.MyOrderAdapter
import com.zalrelio.pojo.OrderPojo
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector

import org.json.JSONException
import org.json.JSONObject

class MyOrderDetailActivity : BaseActivity() {
    private var userId = ""
    private var password = ""
    /**
     * The adapter is built from this same list object, so responses refill it in place and never
     * assign a new list.
     */
    private var orderList: ArrayList<OrderPojo> = ArrayList()
    private var MY_ORDERS_REQUEST_CODE = 1001
    lateinit var adapter: MyOrderAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_team)
        val progressBar: ProgressBar = findViewById(R.id.progressbar)
        setupProgressBar(progressBar)
        initialize()
    }

    private fun initialize() {
        setHeader("My Orders")

        userId = getFromPrefs(AppConstant.USER_ID)
        password = getFromPrefs(AppConstant.PASSWORD)

        // This id is sent unchanged as the request's OrderId.
        val orderId = intent.getStringExtra("ID")

        // The order is fixed by the extra, so the header text, date row and search button are
        // hidden.
        val headerMessage: TextView = findViewById(R.id.tv_header_msg)
        headerMessage.visibility = View.GONE
        val date: LinearLayout = findViewById(R.id.ll_date)
        date.visibility = View.GONE
        val btnSearch: Button = findViewById(R.id.button_search)
        btnSearch.visibility = View.GONE

        // The adapter must be assigned before search() runs, because the response handler calls it
        // and reading a lateinit property early throws.
        adapter = MyOrderAdapter(orderList, this)
        val mLayoutManager = LinearLayoutManager(this)
        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter

        search(orderId)
    }


    private fun search(orderId: String) {
        // When offline, only a toast is shown, no request is sent and the list stays empty.
        if (!ConnectionDetector.isConnected(this)){
            showToast(resources.getString(R.string.internet_failure))
        }else {
            showProgress()
            val jsonObject = JSONObject()
            // If building the JSON fails, the error is only logged and whatever was put is still
            // sent.
            try {
                jsonObject.put("MethodName", "getCustomerOrderDetailReport")
                jsonObject.put("OrderId", orderId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val value = jsonObject.toString()
            execute(value, MY_ORDERS_REQUEST_CODE)
        }
    }


    /**
     * The spinner is stopped first, and the list is cleared before the status check, so a non-"0"
     * status leaves it empty. For example, Status "0" with a two-element Data array yields two
     * rows.
     */
    override fun onResponseHandler(response: String, requestCode: Int) {
        try {
            val refresh: SwipeRefreshLayout = findViewById(R.id.swipeRefresh)
            refresh.isRefreshing = false

            val jsonObject = JSONObject(response)
            orderList.clear()
            if (jsonObject.getString("Status") == "0") {
                val jsonArray = jsonObject.getJSONArray("Data")
                for (i in 0 until jsonArray.length()) {
                    val data = jsonArray.getJSONObject(i)

                    val productId = data.getString("ProductId")
                    val productName = data.getString("ProductName")
                    val productQty = data.getString("ProductQty")
                    val amount = data.getString("Amount")
                    val cGstPer = data.getString("CGST_PerAmt")
                    val sGstPer = data.getString("SGST_PerAmt")
                    val iGstPer = data.getString("IGST_PerAmt")
                    val netAmount = data.getString("NetAmount")
                    val orderPojo =
                        OrderPojo(
                            productId,
                            productName,
                            productQty,
                            amount,
                            cGstPer,
                            sGstPer,
                            iGstPer,
                            netAmount
                        )
                    orderList.add(orderPojo)
                }
            } else {
                // optString yields an empty string when the key is absent, so the toast may be
                // blank.
                val msg = jsonObject.optString("Error Description")
                showToast(msg)
            }
            // This runs for both success and error statuses, so the view always matches the list.
            adapter.notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onErrorHandler(err: Throwable) {
        val refresh: SwipeRefreshLayout = findViewById(R.id.swipeRefresh)
        refresh.isRefreshing = false
    }

    /**
     * Maps a validation code to its string resource. Any other code shows nothing.
     */
    private fun showValidationMessage(errorCode: Int) {
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            showToast(resources.getString(R.string.internet_failure))
        } else if (errorCode == AppConstant.EMPTY_FROM_DATE_ERROR_MESSAGE) {
            showToast(resources.getString(R.string.empty_from_date_error_message))
        } else if (errorCode == AppConstant.EMPTY_TO_DATE_ERROR_MESSAGE) {
            showToast(resources.getString(R.string.empty_to_date_error_message))
        }
    }
}
