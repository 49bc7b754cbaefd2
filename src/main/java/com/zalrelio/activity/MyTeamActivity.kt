/*
 * Shows one of several member and income reports, chosen by the METHOD extra, as a paged list
 * filtered by a from/to date range and, for some reports, a level or status spinner. initialize
 * fills the header, date fields, spinner and RecyclerView, then clicks the search button so the
 * first page loads at once. search builds a JSON request from the method, the stored credentials,
 * the dates, the page index and the spinner value, and hands it to execute. onResponseHandler
 * turns the rows for that method into MyTeamPojo objects and appends them. The scroll listener,
 * search, the response handlers and the reset paths all share currentPage, isLoading and
 * isLastPage, and must keep them in step with the adapter's loading row.
 */
package com.zalrelio.activity

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import com.zalrelio.R
import com.zalrelio.adapter.MyTeamAdapter
import com.zalrelio.pojo.MyTeamPojo
import com.zalrelio.pojo.ServiceTypePojo
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector
import com.zalrelio.util.PaginationScrollListener
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import kotlinx.android.synthetic.main.activity_my_team.*
import java.util.ArrayList
import java.util.Calendar
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own date-set, spinner-selection and pull-to-refresh listener, so one callback of
 * each kind serves both date dialogs and the single spinner.
 */
class MyTeamActivity : BaseActivity(), DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener, SwipeRefreshLayout.OnRefreshListener {


    private var toDatePickerDialog: DatePickerDialog? = null
    lateinit var adapter: MyTeamAdapter
    /**
     * Index of the first page. The code compares currentPage against it to tell a first load,
     * which has no loading row in the adapter, from a later page.
     */
    val PAGE_START: Int = 0

    /**
     * Both date dialogs are shown under this one fragment tag.
     */
    val DATEPICKER_TAG = "datepicker"
    private var levelList = ArrayList<ServiceTypePojo>()
    lateinit var linearLayoutManger: LinearLayoutManager
    private var userId: String = ""
    private var password: String = ""
    /**
     * Value sent under levelTitle; it is empty while the spinner's placeholder is chosen.
     */
    private var level: String = ""
    /**
     * Request key for the spinner value. It stays "level" for level-based reports and becomes
     * "Status" for the withdrawal list.
     */
    private var levelTitle: String = "level"
    private var type: String = ""
    private var method: String = ""
    /**
     * onDateSet compares against this reference to tell which of the two dialogs reported a date.
     */
    private var fromDatePickerDialog: DatePickerDialog? = null
    /**
     * Passed to execute with every request; onResponseHandler gets it back but does not branch on
     * it.
     */
    private var REPORT_REQUEST_CODE = 1
    /**
     * Page index sent as NoOfRecords. It is 0 for a fresh search, goes up by one per
     * scroll-triggered load, and goes down again when stopLoading gives that load up.
     */
    private var currentPage = PAGE_START
    /**
     * Set only when the server answers with a Status other than "0"; cleared by a new search or a
     * refresh.
     */
    private var isLastPage = false
    /**
     * True while a scroll-triggered page is in flight; both the success and the failure paths
     * reset it.
     */
    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_team)
        type = intent.getStringExtra("TYPE")
        method = intent.getStringExtra("METHOD")
        // The progress bar is set up before initialize because initialize ends by starting the
        // first search, which calls showProgress.
        setupProgressBar(findViewById<ProgressBar>(R.id.progressbar))
        initialize()
        // setListener must come after initialize: it reads linearLayoutManger, a lateinit set
        // there, which would throw if read before assignment.
        setListener()
    }

    private fun setListener() {
        // The overrides isLastPage and isLoading below hand the listener this activity's own
        // paging flags.
        recycler_view.addOnScrollListener(object : PaginationScrollListener(linearLayoutManger) {
            override fun loadMoreItems() {
                if (!isLastPage) {
                    // A loading row goes in before the request. Whichever handler finishes the
                    // page removes it again, but only when currentPage is past PAGE_START, which
                    // holds here after the increment.
                    adapter.addLoading()
                    isLoading = true
                    currentPage++
                    search()
                }
            }

            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }
        })
    }

    private fun initialize() {

        // The method name picks the header and whether the level/status spinner is shown; of the
        // cases listed, only the reward, level income and withdrawal reports show it. A method not
        // listed leaves the header unset and the spinner as the layout has it.
        if (method.equals("GetDirectSummarry")) {
            setHeader("Direct Member")
            spinner_level.setVisibility(View.GONE)
        } else if (method.equals("GetDownlineSummarry")) {
            setHeader("Downline Member")
            spinner_level.setVisibility(View.GONE)
        } else if (method.equals("GetBinaryClosingReport")) {
            setHeader("Binary Closing Report")
            spinner_level.setVisibility(View.GONE)
        } else if (method.equals("GetRoyaltyBonusIncome")) {
            setHeader("Royalty Bonus Income")
            spinner_level.setVisibility(View.GONE)
        } else if (method.equals("GetRewardIncomeReport")) {
            setHeader("Reward Income Report")
            spinner_level.setVisibility(View.VISIBLE)
        } else if (method.equals("GetBronjaIncomeReport")) {
            setHeader("Bronja Member Report")
            spinner_level.setVisibility(View.GONE)
        } else if (method.equals("GetLevelIncomeReport")) {
            setHeader("Direct Level Income Report")
            spinner_level.setVisibility(View.VISIBLE)
        } else if (method.equals("GetEwalletTransectionList")) {
            setHeader("EWallet Transaction")
            spinner_level.setVisibility(View.GONE)
        } else if (method.equals("GetPinWalletTransectionList")) {
            setHeader("Pin Wallet Transaction")
            spinner_level.setVisibility(View.GONE)
        } else if (method.equals("GetWithdrawlRequestList")) {
            setHeader("List Withdrawal Request")
            spinner_level.setVisibility(View.VISIBLE)

        }


        // Credentials come from stored preferences and go into every request body.
        userId = getFromPrefs(AppConstant.USER_ID)
        password = getFromPrefs(AppConstant.PASSWORD)
        // The "from" date defaults to one month before today
        var calendar: Calendar = Calendar.getInstance()
        // Calendar clamps the day when the earlier month is shorter, so a 31st steps back to the
        // last day of the month before, such as the 30th.
        calendar.add(Calendar.MONTH, -1)
        val year = calendar.get(Calendar.YEAR)
        val monthOfYear = calendar.get(Calendar.MONTH)
        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)

        // Calendar months are zero-based, hence the +1. Days and months are not zero-padded, so
        // the fifth of March is written 5/3/ followed by the year. onDateSet writes the same
        // format, and search sends this text to the server unchanged.
        from_date.text = "$dayOfMonth/${monthOfYear + 1}/$year"
        fromDatePickerDialog = DatePickerDialog.newInstance(this, year, monthOfYear, dayOfMonth)

        calendar = Calendar.getInstance()
        to_date.text = "${calendar.get(Calendar.DAY_OF_MONTH)}/${calendar.get(Calendar.MONTH) + 1}/${calendar.get(Calendar.YEAR)}"
        toDatePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

        from_date.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Skips show when this dialog is already on screen, so a second tap does not show
                // it again.
                if (fromDatePickerDialog != null && fromDatePickerDialog!!.isVisible) return
                fromDatePickerDialog!!.show(fragmentManager, DATEPICKER_TAG)
            }
        })
        to_date.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (toDatePickerDialog != null && toDatePickerDialog!!.isVisible) return
                toDatePickerDialog!!.show(fragmentManager, DATEPICKER_TAG)
            }
        })
        swipeRefresh.setOnRefreshListener(this)
        // The adapter starts empty and is given the method. The parsers below put different fields
        // into the same MyTeamPojo slots depending on the report.
        adapter = MyTeamAdapter(ArrayList<MyTeamPojo>(), method)
        linearLayoutManger = LinearLayoutManager(this)
        recycler_view.setHasFixedSize(true)
        recycler_view.layoutManager = linearLayoutManger
        recycler_view.itemAnimator = DefaultItemAnimator()
        recycler_view.adapter = adapter



        // The first entry is a placeholder that onItemSelected maps to an empty value. The
        // withdrawal list filters by status names; every other report gets levels 1 to 11, which
        // makes 12 entries with the placeholder.
        if (method.equals("GetWithdrawlRequestList")) {
            levelList.add(ServiceTypePojo("", "Select Status"))
            levelList.add(ServiceTypePojo("Pending", "Pending"))
            levelList.add(ServiceTypePojo("Approve", "Approve"))
            levelList.add(ServiceTypePojo("Reject", "Reject"))
            levelTitle = "Status"
        } else {
            levelList.add(ServiceTypePojo("0", "Select Level"))
            for (i in 1..11) {
                levelList.add(ServiceTypePojo(i.toString(), "Level " + i))
            }
        }


        var spinnerAdapter = ArrayAdapter<ServiceTypePojo>(this, android.R.layout.simple_spinner_dropdown_item, levelList)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_level.adapter = spinnerAdapter
        // Selecting an item only stores its value; the value reaches the server with the next
        // search, refresh or page load.
        spinner_level.onItemSelectedListener = this

        button_search.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A new search starts over at page 0 and clears the old rows, so the fresh result
                // is not appended to them.
                currentPage = PAGE_START
                isLastPage = false
                adapter.clear()
                search()
            }
        })

        // Loads the first page as soon as setup ends.
        button_search.performClick()

    }

    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        var date = "$dayOfMonth/${monthOfYear + 1}/$year"
        // Both dialogs report here. The reference check sends a date from the from-dialog to
        // from_date and anything else to to_date. The picked date only fills the field; no search
        // is started.
        if (view == fromDatePickerDialog) {
            from_date.text = date
        } else {
            to_date.text = date
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (parent!!.id) {
            R.id.spinner_level -> {
                // Position 0 is the placeholder and clears the filter, so in level mode its "0" id
                // is never sent; an empty string goes out instead.
                if (position != 0) {
                    level = levelList[position].serviceTypeID
                } else {
                    level = ""
                }
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * Checks connectivity and the two date fields, then asks for currentPage with the current
     * filter.
     */
    private fun search() {
        val isConnected = ConnectionDetector.isConnected(this)
        val fromDate = from_date.text.toString()
        val toDate = to_date.text.toString()

        // Without a connection only a toast is shown and no request goes out, so the page that was
        // being loaded is given up.
        if (!isConnected) {
            showToast(getString(R.string.internet_failure))
            stopLoading()
        } else if (TextUtils.isEmpty(fromDate)) {
            showValidationMessage(AppConstant.EMPTY_FROM_DATE_ERROR_MESSAGE)
        } else if (TextUtils.isEmpty(toDate)) {
            showValidationMessage(AppConstant.EMPTY_TO_DATE_ERROR_MESSAGE)
        } else {
            showProgress()

            val jsonObject = JSONObject()
            try {
                jsonObject.put("MethodName", method)
                jsonObject.put("UserID", userId)
                jsonObject.put("Password", password)
                jsonObject.put("DateFrom", fromDate)
                jsonObject.put("DateTo", toDate)
                jsonObject.put("Type", type)
                // The page index goes in NoOfRecords, not a record count: 0 for the first page, 1
                // after the first scroll load, and so on.
                jsonObject.put("NoOfRecords", currentPage)
                // The key is levelTitle, so the withdrawal list sends "Status" and other reports
                // send "level", with an empty value when no filter is chosen.
                jsonObject.put(levelTitle, level)
            } catch (e: JSONException) {
                // A failed put is only logged; the request still goes out with whatever fields
                // were set.
                e.printStackTrace()
            }

            val requestData = jsonObject.toString()
            execute(requestData, REPORT_REQUEST_CODE)
        }
    }

    /**
     * A Status of "0" means success, and the "data" array is parsed according to method. Any other
     * status ends paging and shows the server's Error Description.
     */
    override fun onResponseHandler(response: String, requestCode: Int) {
        try {
            val list = ArrayList<MyTeamPojo>()
            val jsonObject = JSONObject(response)
            val responseStatusCode = jsonObject.getString("Status")
            if (responseStatusCode.equals("0")) {
                val jsonArray = jsonObject.getJSONArray("data")
                // Each branch reads its keys with getString, which throws when a key is missing.
                // The throw lands in the catch at the end, and the page is treated as failed.
                if (method.equals("GetDirectSummarry") || method.equals("GetDownlineSummarry")) {
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        val memberId = item.getString("MemberId")
                        val name = item.getString("Name")
                        val packageName = item.getString("PackageName")
                        val doj = item.getString("DOJ")
                        val sponsorId = item.getString("SponsorID")
                        val sponsorName = item.getString("SponsorName")
                        val status = item.getString("Status")
                        // MyTeamPojo takes 13 strings whose meaning depends on their position.
                        // Unused trailing slots are filled with empty strings, so reordering
                        // arguments shifts values into other slots.
                        list.add(MyTeamPojo(memberId, name, packageName, doj, sponsorId, sponsorName, status, "", "", "", "", "", ""))
                    }
                } else if (method.equals("GetLeftRightmemberSummarry")) {
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        val memberId = item.getString("MemberId")
                        val name = item.getString("Name")
                        val mobile = item.getString("Mobile")
                        val doj = item.getString("DOJ")
                        val panNumber = item.getString("PanNumber")
                        val sponsorName = item.getString("SponsorName")
                        val status = item.getString("Status")
                        // Mobile and PanNumber fill the slots where the two summaries above carry
                        // the package name and the sponsor id.
                        list.add(MyTeamPojo(memberId, name, mobile, doj, panNumber, sponsorName, status, "", "", "", "", "", ""))
                    }
                } else if (method.equals("GetBinaryClosingReport")) {
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        val left_pv = item.getString("left_pv")
                        val right_pv = item.getString("right_pv")
                        val maching_pv = item.getString("maching_pv")
                        val left_carry = item.getString("left_carry")
                        val right_carry = item.getString("right_carry")
                        val pair_income = item.getString("pair_income")
                        val total_income = item.getString("total_income")
                        val tds = item.getString("tds")
                        val admin_charges = item.getString("admin_charges")

                        val net_amount = item.getString("net_amount")
                        val generate_date = item.getString("generate_date")
                        val closing_no = item.getString("closing_no")
                        val status = item.getString("status")

                        // Uses all 13 slots, in the order the fields are read.
                        list.add(MyTeamPojo(left_pv, right_pv, maching_pv, left_carry, right_carry, pair_income, total_income, tds, admin_charges, net_amount, generate_date, closing_no, status))
                    }
                } else if (method.equals("GetRoyaltyBonusIncome")) {
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        val name = item.getString("name")
                        val per_day_amount = item.getString("per_day_amount")
                        val tds = item.getString("tds")
                        val admin_charges = item.getString("admin_charges")
                        val net_amount = item.getString("net_amount")
                        val netDay = item.getString("net_day")
                        val status = item.getString("Status")
                        val paidDate = item.getString("paid_date")

                        list.add(MyTeamPojo(name, per_day_amount, tds, admin_charges, net_amount, netDay, status, paidDate, "", "", "", "", ""))
                    }
                } else if (method.equals("GetRewardIncomeReport")) {
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        val name = item.getString("name")
                        val mobile = item.getString("mobile")
                        val levelNo = item.getString("level_no")
                        val rank = item.getString("rank")
                        val rewardDetail = item.getString("reward_detail")
                        val achieve_date = item.getString("achieve_date")
                        val pay_status = item.getString("pay_status")
                        list.add(MyTeamPojo(name, mobile, levelNo, rank, rewardDetail, achieve_date, pay_status, "", "", "", "", "", ""))
                    }
                } else if (method.equals("GetBronjaIncomeReport")) {
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        val name = item.getString("name")
                        val mobile = item.getString("mobile")
                        val levelNo = item.getString("level_no")
                        val bronjaId = item.getString("bronja_id")
                        val bronjaDisc = item.getString("bronja_disc")
                        val achieve_date = item.getString("achieve_date")
                        val achieve_status = item.getString("achieve_status")
                        val status = item.getString("status")
                        list.add(MyTeamPojo(name, mobile, levelNo, bronjaId, bronjaDisc, achieve_date, achieve_status, status, "", "", "", "", ""))
                    }

                }else if (method.equals("GetLevelIncomeReport")) {
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        val name = item.getString("name")
                        val mobile = item.getString("mobile")

                        val turn_over_amount = item.getString("turn_over_amount")
                        val percentage = item.getString("percentage")
                        val amount = item.getString("amount")
                        val tds = item.getString("tds")
                        val admin_charges = item.getString("admin_charges")
                        val net_amount = item.getString("net_amount")
                        val paid_date = item.getString("paid_date")
                        val levelNo = item.getString("level_no")

                        val status = item.getString("status")
                        // levelNo is passed before paid_date although it is read after it, so slot
                        // 9 holds the level and slot 10 the paid date.
                        list.add(MyTeamPojo(name, mobile,turn_over_amount,percentage,amount,tds,admin_charges,net_amount,levelNo,paid_date,status, "", ""))
                    }
                }else if (method.equals("GetEwalletTransectionList")) {
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        val date = item.getString("date")
                        val narration = item.getString("narration")
                        val amount = item.getString("amount")
                        val balance = item.getString("balance")

                        list.add(MyTeamPojo(date, narration,amount,balance,"","","","","","","", "", ""))
                    }
                }else if (method.equals("GetPinWalletTransectionList")) {
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        val date = item.getString("date")
                        val narration = item.getString("narration")
                        val amount_factor = item.getString("amount_factor")
                        val balance = item.getString("balance")

                        list.add(MyTeamPojo(date, narration,amount_factor,balance,"","","","","","","", "", ""))
                    }
                }else if (method.equals("GetWithdrawlRequestList")) {
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        val name = item.getString("name")
                        val amount = item.getString("amount")
                        val banker_name = item.getString("banker_name")
                        val account_no = item.getString("account_no")
                        val ifsc_code = item.getString("ifsc_code")
                        val bank_branch = item.getString("bank_branch")
                        val request_date = item.getString("request_date")
                        val status = item.getString("status")

                        list.add(MyTeamPojo(name, amount,banker_name,account_no,ifsc_code,bank_branch,request_date,status,"","","","", ""))
                    }
                }


                // Only later pages had a loading row added by loadMoreItems, so the first page
                // skips removeLoading. A method with no parser branch reaches this point with an
                // empty list.
                if (currentPage != PAGE_START) adapter.removeLoading()
                adapter.addAll(list)
                swipeRefresh.isRefreshing = false
                isLoading = false
            } else {
                // Any non-"0" status is taken as the end of the data; scroll loads stop until a
                // new search or refresh clears the flag.
                isLastPage = true
                if (currentPage != PAGE_START) adapter.removeLoading()
                swipeRefresh.isRefreshing = false
                isLoading = false
                // If this key is missing, getString throws and control goes to the catch below
                // after the paging state has already been reset.
                val error = jsonObject.getString("Error Description")
                showToast(error)

            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Parse failures are handled like request failures: the page is given up and a generic
            // toast is shown.
            onErrorHandler(e)
        }
    }

    override fun onErrorHandler(err: Throwable) {
        // Rolls back the paging state before the toast, so scrolling can ask for the same page
        // again.
        stopLoading()
        showToast(getString(R.string.request_failed))
    }

    /**
     * Gives up a page that did not come: drops its loading row and takes the page counter back, so
     * scrolling or a refresh can ask for it again.
     */
    private fun stopLoading() {
        // Page 0 has no loading row and nothing to step back to, so only later pages are rolled
        // back.
        if (currentPage != PAGE_START) {
            adapter.removeLoading()
            currentPage--
        }
        swipeRefresh.isRefreshing = false
        isLoading = false
    }

    private fun showValidationMessage(errorCode: Int) {
        // Maps an AppConstant code to its string resource; a code not listed here shows nothing.
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            showToast(getString(R.string.internet_failure))
        } else if (errorCode == AppConstant.EMPTY_FROM_DATE_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_from_date_error_message))
        } else if (errorCode == AppConstant.EMPTY_TO_DATE_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_to_date_error_message))
        }
    }

    override fun onRefresh() {
        // Pull-to-refresh uses the same reset as the search button: back to page 0, paging enabled
        // again, rows cleared, then a new request.
        currentPage = PAGE_START
        isLastPage = false
        adapter.clear()
        search()

    }

}
