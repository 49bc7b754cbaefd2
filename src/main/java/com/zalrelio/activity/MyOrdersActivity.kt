/*
 * Shows the signed-in user's orders for a date range, an order status and a payment type.
 * initialize fills in the views, sets the dates to one month ago through today, fills both
 * spinners and then runs a first search. The date picker and spinner callbacks only update state
 * that search reads on its next run: the date TextViews, orderStatus and paymentType. search sends
 * a JSON request with the stored credentials through execute, and onResponseHandler parses the
 * reply string into orderList, which the RecyclerView adapter shares.
 */
package com.zalrelio.activity

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import com.zalrelio.R
import com.zalrelio.adapter.MyOrderDataAdapter
import com.zalrelio.pojo.OrderDataPojo
import com.zalrelio.pojo.ServiceTypePojo
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.util.Calendar

import org.json.JSONException
import org.json.JSONObject

/**
 * Both date dialogs and both spinners use this same instance as their listener, so each callback
 * has to work out which view fired it.
 */
class MyOrdersActivity : BaseActivity(), DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener {

    /**
     * Assigned in initialize before the first search is triggered. onResponseHandler and its catch
     * block both use it, so nothing may reach those paths before initialize has run.
     */
    lateinit var  adapter: MyOrderDataAdapter
    private var userId = ""
    private var password = ""

    private var fromDatePickerDialog: DatePickerDialog? = null
    private var toDatePickerDialog: DatePickerDialog? = null

    val DATEPICKER_TAG = "datepicker"
    /**
     * The adapter receives this same list instance. It is only ever cleared and refilled in place,
     * so the adapter keeps seeing current data. Assigning a new list here would leave the adapter
     * showing the old one.
     */
    private var orderList = ArrayList<OrderDataPojo>()
    private var MY_ORDERS_REQUEST_CODE=1001
    private var orderStatusList=ArrayList<ServiceTypePojo>()
    private var paymentTypeList = ArrayList<ServiceTypePojo>()
    /**
     * The defaults match the first entry of each spinner list below. A search run before the user
     * picks anything therefore matches what the spinners show.
     */
    private var orderStatus="Pending"
    private var paymentType = "Success"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_team)


        val progressBar=findViewById<ProgressBar>(R.id.progressbar)
        setupProgressBar(progressBar)

        initialize()
    }


    private fun initialize() {
        setHeader("My Orders")

        userId= getFromPrefs(AppConstant.USER_ID)
        password= getFromPrefs(AppConstant.PASSWORD)

        /* Initialise date: from one month ago to today */
        val cal = Calendar.getInstance()
        // Calendar.add clamps the day to the length of the target month. For example, day 31 of a
        // month with a 30-day predecessor becomes day 30 there, not a day in the current month.
        cal.add(Calendar.MONTH,-1)

        var year =cal.get(Calendar.YEAR)
        var month=cal.get(Calendar.MONTH)
        var day=cal.get(Calendar.DAY_OF_MONTH)
        // Calendar months are zero-based, so 1 is added. The text is d/M/yyyy without zero
        // padding: day 5, zero-based month 1 and year Y show as "5/2/Y". search sends this exact
        // text.
        findViewById<TextView>(R.id.from_date).setText(day.toString()+"/"+(month+1)+"/"+year)
        // The picker opens already set to the same date the TextView shows.
        fromDatePickerDialog= DatePickerDialog.newInstance(this,year,month,day)

        val calendar=Calendar.getInstance()
        findViewById<TextView>(R.id.to_date).setText(calendar.get(Calendar.DAY_OF_MONTH).toString()+"/"+(calendar.get(Calendar.MONTH)+1)+"/"+calendar.get(Calendar.YEAR))
        toDatePickerDialog= DatePickerDialog.newInstance(this,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH))

        /* Set Date Click listener*/
        findViewById<TextView>(R.id.from_date).setOnClickListener {
            // Ignoring taps while the dialog is visible keeps a second tap from showing it twice.
            if(fromDatePickerDialog!= null && fromDatePickerDialog!!.isVisible){
                return@setOnClickListener
            }

            // The dialog was assigned earlier in initialize, before this listener can run.
            fromDatePickerDialog!!.show(fragmentManager, DATEPICKER_TAG)
        }
        findViewById<TextView>(R.id.to_date).setOnClickListener {
            if(toDatePickerDialog!= null && toDatePickerDialog!!.isVisible){
                return@setOnClickListener
            }
            toDatePickerDialog!!.show(fragmentManager,DATEPICKER_TAG)
        }


        /*Initialize Order Status and Payment Type*/
        findViewById<Spinner>(R.id.spinner_level).visibility = View.VISIBLE
        findViewById<Spinner>(R.id.spinner_payment_type).visibility = View.VISIBLE

        orderStatusList.add(ServiceTypePojo("Pending","Pending"))
        orderStatusList.add(ServiceTypePojo("Approved","Approved"))
        orderStatusList.add(ServiceTypePojo("Shipped","Shipped"))
        orderStatusList.add(ServiceTypePojo("Delivered","Delivered"))
        orderStatusList.add(ServiceTypePojo("Rejected","Rejected"))

        var orderTypeAdapter= ArrayAdapter<ServiceTypePojo>(this, android.R.layout.simple_spinner_dropdown_item,orderStatusList)
        orderTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.spinner_level).setAdapter(orderTypeAdapter)
        findViewById<Spinner>(R.id.spinner_level).setOnItemSelectedListener(this)

        paymentTypeList.add(ServiceTypePojo("Success","Success"))
        paymentTypeList.add(ServiceTypePojo("Failure","Failure"))
        paymentTypeList.add(ServiceTypePojo("Dispute","Dispute"))

        var paymentTypeAdapter= ArrayAdapter<ServiceTypePojo>(this, android.R.layout.simple_spinner_dropdown_item,paymentTypeList)
        paymentTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.spinner_payment_type).setAdapter(paymentTypeAdapter)
        findViewById<Spinner>(R.id.spinner_payment_type).setOnItemSelectedListener(this)


        /*Initialize List View*/
        adapter= MyOrderDataAdapter(orderList,this)
        var mLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).setLayoutManager(mLayoutManager)
        findViewById<RecyclerView>(R.id.recycler_view).setItemAnimator(DefaultItemAnimator())
        findViewById<RecyclerView>(R.id.recycler_view).setAdapter(adapter)


        /*Set Click Listener*/
        findViewById<Button>(R.id.button_search).setOnClickListener {
            search()
        }

        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            search()
        }

        // Runs search straight away, so the list loads with the default dates and filters as the
        // screen opens.
        findViewById<Button>(R.id.button_search).performClick()
    }


    /**
     * for date picker callback
     *
     * @param view: date picker object
     */
    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Uses the same d/M/yyyy text as initialize, so the request format does not depend on
        // whether the user changed the date.
        var date:String=dayOfMonth.toString()+"/"+(monthOfYear+1)+"/"+year
        // The dialog is matched by reference. Any other view, including null, updates the to-date
        // field.
        if(view==fromDatePickerDialog){
            findViewById<TextView>(R.id.from_date).setText(date)
        }else{
            findViewById<TextView>(R.id.to_date).setText(date)
        }

    }


    /**
     * Spinner item selection callback
     *
     * @param parent: event parent
     * @param view: view object
     * @param position: position on spinner
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
      // Both spinners share this callback, and the view id picks which filter changes. The
      // position indexes the list that backs that spinner's adapter, because each ArrayAdapter was
      // built directly from orderStatusList or paymentTypeList.
      when(parent!!.id){
       R.id.spinner_level->{
           orderStatus=orderStatusList[position].serviceTypeID
       }

       R.id.spinner_payment_type->{
           paymentType=paymentTypeList[position].serviceTypeID
       }
   }
    }

    /**
     * Spinner nothing item selected callback
     *
     * @param parent: event parent
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {

    }


    /**
     * Search button click method
     */
    private fun search() {
        // The checks run in order: connection, then from-date, then to-date. Pull-to-refresh can
        // also trigger search, so every early exit clears the refresh indicator.
        val isConnected = ConnectionDetector.isConnected(this)

        val txtFromDate=findViewById<TextView>(R.id.from_date).text
        val txtToDate=findViewById<TextView>(R.id.to_date).text

        if(!isConnected){
            showToast(getString(R.string.internet_failure))
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false

        }else if (TextUtils.isEmpty(txtFromDate)) {
            showValidationMessage(AppConstant.EMPTY_FROM_DATE_ERROR_MESSAGE)
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false

        }  else if (TextUtils.isEmpty(txtToDate)) {
            showValidationMessage(AppConstant.EMPTY_TO_DATE_ERROR_MESSAGE)
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false

        }else {
            showProgress()

            val jsonObject = JSONObject()
            // If a put throws, the exception is only printed. The request is still built and sent
            // with whatever fields were added before the failure.
            try {
                jsonObject.put("MethodName", "getCustomerOrderDetail")
                jsonObject.put("UserID", userId)
                jsonObject.put("Password",password)
                jsonObject.put("DateFrom",txtFromDate)
                jsonObject.put("DateTo",txtToDate)
                jsonObject.put("OrderId","")

                jsonObject.put("Status",orderStatus)
                jsonObject.put("PaymentType",paymentType)

            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val request = jsonObject.toString()
            execute(request, MY_ORDERS_REQUEST_CODE)
        }
    }


    /**
     *Success Response Callback
     *
     * @param response: response string
     * @param requestCode: request code
     */
    override fun onResponseHandler(response: String, requestCode: Int) {
        try {
            // Clearing the indicator before any parsing means it stops even when the reply is not
            // valid JSON.
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false

            val jResponse = JSONObject(response)
            // The list is cleared before Status is checked. A non-zero status therefore leaves the
            // list empty, and a parse failure partway through leaves only the items read so far.
            orderList.clear()

            // The string "0" is treated as success. Any other value shows the reply's error text
            // instead.
            if (jResponse.getString("Status").equals("0")) {
                val jsonArray = jResponse.getJSONArray("Data")

                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)

                    // getString throws JSONException when a key is missing, which ends the whole
                    // loop in the catch block. The optString fields fall back to a default
                    // instead. For example, if the third element lacks "ID", only the first two
                    // orders stay in the list.
                    val ID = jsonObject.getString("ID")
                    val OrderID = jsonObject.getString("OrderID")
                    val MsrNo = jsonObject.getString("MsrNo")
                    val MemberID = jsonObject.getString("MemberID")
                    val FirstName = jsonObject.getString("FirstName")
                    val StateName = jsonObject.getString("StateName")
                    val SellerType = jsonObject.getString("SellerType")
                    val CityName = jsonObject.getString("CityName")
                    val Address = jsonObject.getString("Address")
                    val NetAmount = jsonObject.getString("NetAmount")
                    val AddDate = jsonObject.getString("AddDate")
                    val PinCode = jsonObject.getString("PinCode")
                    val IsApprove = jsonObject.getString("IsApprove")
                    val ApproveDate = jsonObject.getString("ApproveDate")
                    val IsReject = jsonObject.optString("IsReject")
                    val RejectDate = jsonObject.optString("RejectDate")
                    val IsShipped = jsonObject.getString("IsShipped")
                    val IsApproveBySeller = jsonObject.getString("IsApproveBySeller")
                    val ApproveDateBySeller = jsonObject.getString("ApproveDateBySeller")
                    val SellerApprovedStatus = jsonObject.getString("SellerApprovedStatus")
                    val ShipDate = jsonObject.optString("ShipDate")
                    val IsDeliver = jsonObject.optString("IsDeliver")
                    val DeliverDate = jsonObject.getString("DeliverDate")
                    val ToSellerID = jsonObject.getString("ToSellerID")
                    val ToSellerType = jsonObject.optString("ToSellerType")
                    val IsSuccess = jsonObject.optString("IsSuccess")
                    val IsFailed = jsonObject.optString("IsFailed")

                    // The arguments are matched by position, so they must keep the constructor's
                    // parameter order.
                    orderList.add(
                        OrderDataPojo(ID, OrderID, MsrNo, MemberID, FirstName, StateName,
                            SellerType, CityName, Address, NetAmount, AddDate,PinCode, IsApprove,
                            ApproveDate, IsReject, RejectDate, IsShipped, IsApproveBySeller, ApproveDateBySeller,
                            SellerApprovedStatus, ShipDate, IsDeliver, DeliverDate, ToSellerID, ToSellerType, IsSuccess, IsFailed)

                    )
                }
            } else {
                // The key contains a space. optString does not throw if the key is absent.
                val ErrorDescription = jResponse.optString("Error Description")
                showToast(ErrorDescription)

            }

            // The adapter is notified once, after the list has been fully rebuilt or cleared.
            adapter.notifyDataSetChanged()

        } catch (e: Exception) {
            e.printStackTrace()
            // Also notifies here, because the list may already have been cleared or partly
            // refilled before the exception.
            adapter.notifyDataSetChanged()
            // Reuses the request-failure path, so parsing errors and request errors show the same
            // message.
            onErrorHandler(e)
        }

    }


    /**
     * Error callback
     *
     * @param err: error thrown by the request
     */
    override fun onErrorHandler(err: Throwable) {
        // The err argument is not read. Every error shows the same toast and clears the refresh
        // indicator.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        showToast(getString(R.string.request_failed))
    }


    /**
     * This function is use for show alert message
     *
     * @param errorCode
     */
    private fun showValidationMessage(errorCode: Int) {
        // Maps an AppConstant code to a string resource. Any code that matches none of these
        // branches shows nothing; search only passes the two empty-date codes.
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            showToast(getString(R.string.internet_failure))

        } else if (errorCode == AppConstant.EMPTY_FROM_DATE_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_from_date_error_message))

        } else if (errorCode == AppConstant.EMPTY_TO_DATE_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_to_date_error_message))

        }
    }

}
