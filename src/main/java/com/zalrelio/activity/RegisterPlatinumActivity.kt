/*
 * Collects a new member's sign-up details on one screen, fills its state and district dropdowns
 * from the server, and submits the registration. Every server call builds a JSONObject with a
 * MethodName and hands its string and a request code to the inherited execute. The reply arrives
 * in onResponseHandler, which branches on that same code. Spinner, radio-group and text listeners
 * write the chosen ids and codes into fields such as state, district, gender and position, which
 * requestRegistration validates and copies into the payload. Loading is chained: initialize asks
 * for states, the state reply triggers the package request, and picking a state asks for its
 * districts.
 */
package com.zalrelio.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.RadioButton

import com.google.gson.Gson
import com.zalrelio.R
import com.zalrelio.pojo.LoginResponse
import com.zalrelio.pojo.PackagePojo
import com.zalrelio.pojo.ServiceTypePojo
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import kotlinx.android.synthetic.main.activity_register.*

import java.net.NetworkInterface
import java.net.SocketException
import java.text.DecimalFormat
import java.util.Calendar

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own spinner listener and date-set listener, so one onItemSelected and one onDateSet
 * serve every dropdown and both date pickers, telling them apart by view id or picker identity.
 */
class RegisterPlatinumActivity : BaseActivity(), AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener{
    /**
     * Each adapter wraps the matching list field below directly, so the code changes the list in
     * place and then calls notifyDataSetChanged to refresh the spinner.
     */
    lateinit var stateAdapter: ArrayAdapter<ServiceTypePojo>
    lateinit var districtAdapter: ArrayAdapter<ServiceTypePojo>
    lateinit var packageAdapter: ArrayAdapter<PackagePojo>
    lateinit var bankAdapter: ArrayAdapter<ServiceTypePojo>
    /**
     * Two pickers share the same onDateSet callback, which tells them apart by comparing the
     * reference against datePicker.
     */
    private var datePicker: DatePickerDialog? = null
    private var dobDatePicker: DatePickerDialog? = null
    lateinit var paymentModeAdapter: ArrayAdapter<String>
    private var from = ""
    /**
     * Every network call passes one of these codes to execute, and onResponseHandler branches on
     * it, so each code must stay distinct.
     */
    private val REGISTER_REQUEST_CODE = 1002
    private val STATE_REQUEST_CODE = 1003
    private val DISTRICT_REQUEST_CODE = 1004
    private val PACKAGE_REQUEST_CODE = 1005
    private val BANK_REQUEST_CODE = 1006
    private val CHECKSUMHASH_REGISTER_REQUEST_CODE = 1007
    private val TRANSACTION_STATUS_REQUEST_CODE = 1008
    private val SPONSOR_DETAIL_REQUEST_CODE = 1009

    val TAG = RegisterPlatinumActivity::class.java.simpleName
    var userId = ""
    var password=""
    /**
     * In every dropdown list, index 0 holds a placeholder entry such as "Select State", and
     * onItemSelected treats position 0 as no choice.
     */
    var stateList: ArrayList<ServiceTypePojo> = arrayListOf()
    var districtList: ArrayList<ServiceTypePojo> = arrayListOf()
    var packageList: ArrayList<PackagePojo> = arrayListOf()
    var bankList: ArrayList<ServiceTypePojo> = arrayListOf()
    var paymentModeList: ArrayList<String> = arrayListOf()
    /**
     * These hold the server id of the chosen dropdown item, or "" while the placeholder is
     * selected; requestRegistration treats "" as not yet chosen.
     */
    var state=""
    var district=""
    var packageId=""
    var bankId=""
    var paymentMode=""
    /**
     * gender stores the checked radio button's text as shown, while position is reduced to "L" or
     * "R" by the listener in initialize.
     */
    private var gender: String?=""
    private var position: String?=""
    /**
     * Filled once in initialize by getMobileIPAddress; it is sent with the registration and later
     * saved to preferences.
     */
    private var ipaddress:String=""
    private var requestType: String?="SignUp"

    val DATEPICKER_TAG = "datepicker"
    private val df2 = DecimalFormat(".##")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        var progressBar=findViewById<ProgressBar>(R.id.progressbar)
        // initialize must run before setListener, because it creates the adapters and date pickers
        // that the listeners and spinner callbacks read.
        setupProgressBar(progressBar)
        initialize()
        setListener()



    }

    private fun setListener(){
        spinner_state.onItemSelectedListener=this
        spinner_district.onItemSelectedListener=this
        spinner_payment_mode.onItemSelectedListener=this
        spinner_bank.onItemSelectedListener=this

        // Opens the cheque-date picker unless it is already on screen; onDateSet routes its result
        // into et_cheque_date.
        et_cheque_date.setOnClickListener {
            if (datePicker != null && datePicker!!.isVisible) {
                // already showing
            } else {
                // Both pickers are shown under the same DATEPICKER_TAG.
                datePicker!!.show(fragmentManager, DATEPICKER_TAG)
            }
        }

        et_dob.setOnClickListener {
            if (dobDatePicker != null && dobDatePicker!!.isVisible) {
                // already showing
            } else {
                dobDatePicker!!.show(fragmentManager, DATEPICKER_TAG)
            }
        }

        tv_request.setOnClickListener {
            requestRegistration()
        }

    }
    private fun initialize(){
        setHeader("Register")
        ipaddress=getMobileIPAddress()
        // The adapters must exist before clearState and clearDistrict run at the end of this
        // method, since those call notifyDataSetChanged on them.
        stateAdapter = ArrayAdapter<ServiceTypePojo>(this, android.R.layout.simple_spinner_dropdown_item, stateList)
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_state.setAdapter(stateAdapter)

        districtAdapter = ArrayAdapter<ServiceTypePojo>(this, android.R.layout.simple_spinner_dropdown_item, districtList)
        districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_district.setAdapter(districtAdapter)

        bankAdapter = ArrayAdapter<ServiceTypePojo>(this, android.R.layout.simple_spinner_dropdown_item, bankList)
        bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_bank.setAdapter(bankAdapter)

        // Index 0 is the placeholder; onItemSelected ignores it and leaves paymentMode as "".
        paymentModeList.add("Select Payment Mode")
        paymentModeList.add("Cash")
        paymentModeList.add("Cheque")
        paymentModeList.add("NEFT")
        paymentModeList.add("RTGS")
        paymentModeList.add("IMPS")

        paymentModeAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, paymentModeList)
        paymentModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_payment_mode.setAdapter(paymentModeAdapter)


        // Both pickers open on the current day; the chosen date reaches the form only through
        // onDateSet.
        val now: Calendar = Calendar.getInstance()

        datePicker = DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        )
        dobDatePicker = DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        )

        // This listener is registered before rb_left is checked below, so that programmatic check
        // also runs through here and sets position.
        rb_position.setOnCheckedChangeListener { radioGroup, checkedId ->

            if(checkedId > -1) {
                var radioButton = radioGroup.findViewById(checkedId) as RadioButton

                // Only the exact labels "Left" and "Right" change position; a button with any
                // other text leaves the previous value in place.
                if(radioButton.text.toString()=="Left"){
                    position="L"
                }
                else if(radioButton.text.toString()=="Right"){
                    position="R"
                }
            }

        }

        // Watches the sponsor id as the user types and looks up the sponsor's name once the id
        // reaches full length.
        et_sponser_id.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The lookup fires only at exactly nine characters: typing an eight-character id
                // does nothing, and the ninth character sends getSponsorDetail.
                if(s.toString().length==9){
                    getSponsorDetail(s.toString())

                    // Only this default id forces position to Left and locks both buttons. Any
                    // other nine-character id unlocks them but keeps the current check.
                    if(s.toString()=="LKM100001"){
                        rb_left.isChecked=true
                        rb_left.isEnabled=false
                        rb_right.isEnabled=false
                    }
                    else{
                        rb_left.isEnabled=true
                        rb_right.isEnabled=true
                    }
                }
                else{
                    // Any length other than nine clears the sponsor name shown from an earlier
                    // lookup.
                    tv_sponsor_name.text=""
                }


            }

            override fun beforeTextChanged(s: CharSequence,
                                           start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence,
                                       start: Int, before: Int, count: Int) {
            }
        })
        // Stores the checked button's label text as gender; checkedId is -1 when the group is
        // cleared, which leaves gender unchanged.
        rb_gender.setOnCheckedChangeListener { radioGroup, checkedId ->

            if(checkedId > -1) {
                var radioButton = radioGroup.findViewById(checkedId) as RadioButton
                gender=radioButton.text.toString()
            }


        }

        // Setting the text fires the watcher registered above, so a sponsor lookup for this
        // default id is sent at once, alongside getStates.
        et_sponser_id.setText("LKM100001")
        rb_left.isChecked=true
        rb_left.isEnabled=false
        rb_right.isEnabled=false

        // Resets each list to its single placeholder entry before states are fetched, so the state
        // reply appends its items after index 0.
        clearState()
        clearDistrict()
        getStates()

    }


    /**
     * Android also calls this when a spinner is first laid out, with position 0, so the
     * placeholder branches run once on startup and set each field to "".
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (parent!!.id){
            R.id.spinner_state ->{
                // Any state change, even back to the placeholder, empties the district list first,
                // so a district from the previous state can never stay selected.
                clearDistrict()
                if(position!=0){
                    // Picking item 3 stores stateList[3].serviceTypeID and requests that state's
                    // districts, which are appended after the "Select District" entry.
                    state= stateList[position].serviceTypeID
                    getDistrict(state)
                }
                else{
                    state=""
                }
            }

            R.id.spinner_district ->{
                if(position!=0){
                    district= districtList[position].serviceTypeID
                }
                else{
                    district=""
                }

            }
            R.id.spinner_bank ->{
                if(position!=0){
                    bankId= bankList[position].serviceTypeID
                }
                else{
                    bankId=""
                }

            }
            R.id.spinner_payment_mode ->{
                if(position!=0){
                    // Positions map straight into paymentModeList, so position 2 gives "Cheque".
                    paymentMode= paymentModeList[position]


                    // "Cash" hides the bank and cheque inputs; every other real mode shows them.
                    // Reselecting the placeholder leaves visibility as it was.
                    if (paymentMode.equals("Cash")){
                        tv_title_bank.visibility = View.GONE
                        spinner_bank.visibility = View.GONE
                        til_cheque_no.visibility = View.GONE
                        til_cheque_date.visibility = View.GONE
                    }else{
                        tv_title_bank.visibility = View.VISIBLE
                        spinner_bank.visibility = View.VISIBLE
                        til_cheque_no.visibility = View.VISIBLE
                        til_cheque_date.visibility = View.VISIBLE
                    }
                }
                else{
                    paymentMode=""
                }
            }
        }
    }

    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // The picker's month is zero-based, hence the +1. For example, monthOfYear 0 and
        // dayOfMonth 5 give "1/5/" followed by the year.
        val date = "${monthOfYear + 1}/${dayOfMonth}/$year"

        // Compares references: any picker other than datePicker, in practice dobDatePicker, writes
        // into the birth date field.
        if(view==datePicker){
            et_cheque_date.setText(date)
        }
        else{
            et_dob.setText(date)
        }
    }


    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * Resets the selection and leaves only the "Select District" placeholder, with id "0", at
     * index 0, keeping the index rule onItemSelected relies on.
     */
    fun clearDistrict(){
        district=""
        districtList.clear()
        var serviceTypePojo= ServiceTypePojo("0","Select District")
        districtList.add(serviceTypePojo)
        districtAdapter.notifyDataSetChanged()

    }
    /**
     * Same reset for states; afterwards the state reply appends its entries after the "Select
     * State" placeholder.
     */
    fun clearState(){
        state=""
        stateList.clear()
        var serviceTypePojo= ServiceTypePojo("0","Select State")
        stateList.add(serviceTypePojo)
        stateAdapter.notifyDataSetChanged()

    }
    private fun getStates(){
        // Each fetch checks connectivity first and only shows a toast when offline; no request is
        // made and no progress indicator is shown.
        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()
            try {

                jsonObject.put("MethodName", "GetState")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val str_request = jsonObject.toString()


            // The reply comes back through onResponseHandler under STATE_REQUEST_CODE, and that
            // branch in turn calls getPackage.
            execute(str_request,STATE_REQUEST_CODE)
        }
    }
    private fun getDistrict(stateId: String){
        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.put("MethodName", "GetDistrict")
                // The server expects the StateID key here; the value is the serviceTypeID of the
                // state picked in the spinner.
                jsonObject.put("StateID", stateId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val str_request = jsonObject.toString()


            execute(str_request,DISTRICT_REQUEST_CODE)
        }
    }
    /**
     * Called only from the state reply handler, so the package list is requested after the state
     * response, whatever its status.
     */
    private fun getPackage(){
        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()
            try {

                jsonObject.put("MethodName", "getPackageList")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val str_request = jsonObject.toString()


            execute(str_request,PACKAGE_REQUEST_CODE)
        }
    }
    private fun getProducts(packageId: String){
        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.put("MethodName", "getProductList")
                jsonObject.put("PackageId", packageId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    private fun getBank() {
        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()
            try {

                jsonObject.put("MethodName", "getbanknames")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val str_request = jsonObject.toString()


            execute(str_request, BANK_REQUEST_CODE)
        }
    }

    /**
     * Sends the nine-character id typed into et_sponser_id; on success onResponseHandler shows the
     * returned Name in tv_sponsor_name.
     */
    private fun getSponsorDetail(sponsorId: String) {
        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()
            try {

                jsonObject.put("MethodName", "getSponsorName")
                jsonObject.put("sponsorId", sponsorId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val str_request = jsonObject.toString()


            execute(str_request, SPONSOR_DETAIL_REQUEST_CODE)
        }
    }

    /**
     * Reads every field, then runs one if/else chain: the first failing check shows its message
     * and stops, and only a form that passes all of them is sent.
     */
    private fun requestRegistration(){

        val isNetwork = ConnectionDetector.isConnected(this)

        val sponsorId = et_sponser_id.text.toString().trim()
        val fullName = et_full_name.text.toString().trim()
        val email = et_email.text.toString().trim()
        val mobile = et_mobile.text.toString().trim()
        val address = et_address.text.toString().trim()
        val city = et_city.text.toString().trim()
        val pincode = et_pin_code.text.toString().trim()
        val panNo = et_pan_no.text.toString().trim()
        val dob = et_dob.text.toString().trim()
        var chequeNo = et_cheque_no.text.toString()
        var chequeDate = et_cheque_date.text.toString()
        val password=et_password.text.toString()
        val confirmPassword=et_confirm_password.text.toString()


        val yearCheck = cb_18_year.isChecked
        val termCheck = cb_agree_term.isChecked


        // Checks run in this fixed order, so the user always sees the earliest problem, beginning
        // with the sponsor id and PAN.
        if (TextUtils.isEmpty(sponsorId)) {
            showValidationMessage(AppConstant.EMPTY_SPONSER_ID)
        } else if (TextUtils.isEmpty(panNo)) {
            showValidationMessage(AppConstant.EMPTY_PAN_ERROR_MESSAGE)
        } else if (TextUtils.isEmpty(fullName)) {
            showValidationMessage(AppConstant.EMPTY_NAME_ERROR_MESSAGE)
        }  else if (TextUtils.isEmpty(email)) {
            showValidationMessage(AppConstant.EMPTY_EMAIL_ERROR)
        } else if (TextUtils.isEmpty(mobile)) {
            showValidationMessage(AppConstant.EMPTY_MOBILE_ERROR)
        } else if (mobile.length < 10) {
            showValidationMessage(AppConstant.INVALID_MOBILE_ERROR)
        } else if (TextUtils.isEmpty(address)) {
            showValidationMessage(AppConstant.EMPTY_ADDRESS_ERROR_MESSAGE)
        } else if(TextUtils.isEmpty(city)){
            showValidationMessage(AppConstant.EMPTY_CITY_ERROR_MESSAGE)
        } else if (TextUtils.isEmpty(state)) {
            showValidationMessage(AppConstant.EMPTY_STATE_ERROR_MESSAGE)
        } else if (TextUtils.isEmpty(district)) {
            showValidationMessage(AppConstant.EMPTY_DISTRICT_ERROR_MESSAGE)
        }  else if (TextUtils.isEmpty(pincode)) {
            showValidationMessage(AppConstant.EMPTY_PINCODE_ERROR_MESSAGE)
        }  else if (TextUtils.isEmpty(panNo)) {
            showValidationMessage(AppConstant.EMPTY_PAN_ERROR_MESSAGE)
        }  else if (TextUtils.isEmpty(gender)) {
            showValidationMessage(AppConstant.EMPTY_GENDER_ERROR_MESSAGE)
        }  else if (TextUtils.isEmpty(dob)) {
            showValidationMessage(AppConstant.EMPTY_DOB_ERROR_MESSAGE)
        }
        else if (TextUtils.isEmpty(password)) {
            showValidationMessage(AppConstant.EMPTY_PASSWORD_ERROR)
        } else if (TextUtils.isEmpty(confirmPassword)) {
            showValidationMessage(AppConstant.EMPTY_CONFIRM_PASSWORD_ERROR)
        } else if (password != confirmPassword) {
            showValidationMessage(AppConstant.NO_MATCH_PASSWROD)
        } else if(!yearCheck){
            showToast("You are not more than 18 year old !!")
        }else if(!termCheck){
            showToast("Please select terms and condition !!")
        }
        else if (!isNetwork) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.put("MethodName", "getregistrationList")
                jsonObject.put("SponsorId", sponsorId)
                jsonObject.put("MemberName", fullName)
                jsonObject.put("Mobile", mobile)
                // position is "L" or "R" from the radio group listener, which the default sponsor
                // setup already sets to Left.
                jsonObject.put("Position", position)
                jsonObject.put("Password", password)
                jsonObject.put("IPaddress", ipaddress)
                jsonObject.put("Email", email)
                jsonObject.put("DOB", dob)
                jsonObject.put("Gender", gender)
                jsonObject.put("Address", address)

                jsonObject.put("City", city)
                jsonObject.put("DisttId", district)
                jsonObject.put("StateId", state)
                jsonObject.put("PinCode", pincode)
                jsonObject.put("PanNo", panNo)

                // TypeID is always "SignUp" and RegistrationType always empty for this screen.
                jsonObject.put("TypeID", "SignUp")
                jsonObject.put("RegistrationType", "")

            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // the password is masked in the printed copy
            println("Request : ${JSONObject(jsonObject.toString()).put("Password", "***")}")

            // The unmasked jsonObject is what gets sent; the printed copy above is a separate
            // object.
            val str_request = jsonObject.toString()


            execute(str_request, REGISTER_REQUEST_CODE)
        }
    }

    /**
     * Walks every network interface and returns the host address of the first non-loopback address
     * found, in enumeration order, so it may be IPv4 or IPv6.
     */
    fun getMobileIPAddress(): String {
        try {
            val en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                val networkInterface = en.nextElement()
                val enumIpAddr = networkInterface.getInetAddresses()
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement();
                    // Loopback addresses are skipped, so a device whose only interface is loopback
                    // falls through to the empty result.
                    if (!inetAddress.isLoopbackAddress()) {
                        val ip = inetAddress.hostAddress;
                        return ip;
                    }
                }
            }
        } catch (ex: SocketException) {
            Log.e("IP Address", "Exception in Get IP Address: " + ex.toString())
        }

        // Also returned when getNetworkInterfaces throws SocketException; the exception is only
        // logged.
        return ""
    }
    /**
     * Every reply is parsed as a JSON object. A Status of "0" means success; otherwise the text
     * under "Error Description" is shown as a toast.
     */
    override fun onResponseHandler(response: String, requestCode: Int) {
        var json = JSONObject(response)

       if (requestCode == REGISTER_REQUEST_CODE) {
            val status = json.getString("Status")
            // On success the server Message is shown twice, first as a toast and then in a dialog;
            // only the dialog's positive button goes on to save the user.
            if (status == "0") {

                val userMsg=json.optString("Message")
                showToast(userMsg)
                AlertDialog.Builder(this)
                        .setMessage(json.optString("Message"))
                        .setPositiveButton(android.R.string.yes, { dialog, whichButton ->
                            val gson = Gson()
                            // The whole reply is mapped onto LoginResponse by Gson, so its field
                            // names must match the keys the server returns.
                            val login = gson.fromJson(json.toString(), LoginResponse::class.java)
                            updateUserInSharedPref(login)
                        })
                        .show()
            } else {
                val errorMsg = json.getString("Error Description")
                showToast(errorMsg)

            }


        }

        else if (requestCode == STATE_REQUEST_CODE) {
            val status = json.getString("Status")
            if (status == "0") {

                // Entries are appended after the "Select State" placeholder that clearState left
                // at index 0.
                val data = json.getJSONArray("data")
                val count = data.length()
                for (i in 0 until count) {
                    val jsonObject = data.getJSONObject(i)

                    val stateId = jsonObject.optString("StateID")
                    val stateName = jsonObject.optString("StateName")

                    val serviceTypePojo = ServiceTypePojo(stateId, stateName)
                    stateList.add(serviceTypePojo)

                }
                stateAdapter.notifyDataSetChanged()

            } else {
                val errorMsg = json.getString("Error Description")
                showToast(errorMsg)

            }
            // Runs after both the success and error branches, so the package request always
            // follows the state reply.
            getPackage()

        }
       else if (requestCode == DISTRICT_REQUEST_CODE) {
            val status = json.getString("Status")
            if (status == "0") {

                val data = json.getJSONArray("data")
                val count = data.length()
                for (i in 0 until count) {
                    val jsonObject = data.getJSONObject(i)

                    // District entries are read from the CityID and CityName keys and appended
                    // after the "Select District" placeholder.
                    val districtId = jsonObject.optString("CityID")
                    val districtName = jsonObject.optString("CityName")

                    val serviceTypePojo = ServiceTypePojo(districtId, districtName)
                    districtList.add(serviceTypePojo)

                }
                districtAdapter.notifyDataSetChanged()
            } else {
                val errorMsg = json.getString("Error Description")
                showToast(errorMsg)

            }

        }

        else if (requestCode == BANK_REQUEST_CODE) {
            val status = json.getString("Status")
            if (status == "0") {
                // The bank list gets no placeholder from a clear method, so it is added here
                // before the server entries to keep index 0 as the placeholder.
                var serviceTypePojo = ServiceTypePojo("0", "Select Bank")
                bankList.add(serviceTypePojo)

                val data = json.getJSONArray("data")
                val count = data.length()
                for (i in 0 until count) {
                    val jsonObject = data.getJSONObject(i)

                    val bankId = jsonObject.optString("BankerMasterID")
                    val bankName = jsonObject.optString("BankerMasterName")

                    val serviceTypePojo = ServiceTypePojo(bankId, bankName)
                    bankList.add(serviceTypePojo)

                }
                bankAdapter.notifyDataSetChanged()
            } else {
                val errorMsg = json.getString("Error Description")
                showToast(errorMsg)

            }
        }
        else if (requestCode == SPONSOR_DETAIL_REQUEST_CODE){
            val status = json.getString("Status")
            if (status == "0") {

                // Shows the sponsor's Name on success. On failure the previous name stays until
                // the id length changes.
                tv_sponsor_name.text=json.getString("Name")
            }
            else {
                val errorMsg = json.getString("Error Description")
                showToast(errorMsg)
            }

        }

    }


    /**
     * Only logs the error under this class's tag; nothing in this method informs the user.
     */
    override fun onErrorHandler(err: Throwable) {
        Log.e("$TAG Error ", err.message)
    }


    /**
     * Maps each AppConstant code to a string resource and shows it as a toast; a code with no
     * branch here shows nothing.
     */
    private fun showValidationMessage(errorCode: Int) {

        if (errorCode.equals(AppConstant.INTERNET_FAILURE)) {
            showToast( getString(R.string.internet_failure))
        }
        else if(errorCode.equals(AppConstant.EMPTY_SPONSER_ID)){
            showToast( getString(R.string.sponser_empty_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_NAME_ERROR_MESSAGE)) {
            showToast( getString(R.string.name_empty_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_EMAIL_ERROR)) {
            showToast( getString(R.string.email_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_SURNAME_ERROR)) {
            showToast( getString(R.string.last_name_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_MOBILE_ERROR)) {
            showToast( getString(R.string.empty_mobile_error_message))
        }
        else if (errorCode.equals(AppConstant.INVALID_MOBILE_ERROR)) {
            showToast( getString(R.string.invalid_mobile_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_ADDRESS_ERROR_MESSAGE)) {
            showToast( getString(R.string.empty_address_error_message))
        }
        else if(errorCode.equals(AppConstant.EMPTY_CITY_ERROR_MESSAGE)){
            showToast( getString(R.string.empty_city_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_STATE_ERROR_MESSAGE)) {
            showToast( getString(R.string.empty_state_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_DISTRICT_ERROR_MESSAGE)) {
            showToast( getString(R.string.empty_district_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_PINCODE_ERROR_MESSAGE)) {
            showToast( getString(R.string.empty_pincode_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_PACKAGE_ERROR_MESSAGE)) {
            showToast( getString(R.string.empty_package_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_PRODUCT_ERROR_MESSAGE)) {
            showToast( getString(R.string.empty_product_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_PAN_ERROR_MESSAGE)) {
            showToast( getString(R.string.empty_pan_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_AADHAR_ERROR_MESSAGE)) {
            showToast( getString(R.string.empty_aadhar_error_message))
        }

        else if (errorCode.equals(AppConstant.EMPTY_GENDER_ERROR_MESSAGE)) {
            showToast( getString(R.string.empty_gender_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_DOB_ERROR_MESSAGE)) {
            showToast( getString(R.string.empty_dob_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_PAYMENT_ERROR_MESSAGE)) {
            showToast( getString(R.string.empty_payment_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_BANK_ERROR_MESSAGE)) {
            showToast( getString(R.string.empty_bank_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_CHEQUE_ERROR_MESSAGE)) {
            showToast( getString(R.string.empty_cheque_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_CHEQUE_DATE_ERROR_MESSAGE)) {
            showToast( getString(R.string.empty_cheque_date_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_PASSWORD_ERROR)) {
            showToast( getString(R.string.empty_password_error_message))
        }
        else if (errorCode.equals(AppConstant.EMPTY_CONFIRM_PASSWORD_ERROR)) {
            showToast( getString(R.string.empty_confirm_password_error_message))
        }
        else if (errorCode.equals(AppConstant.NO_MATCH_PASSWROD)) {
            showToast( getString(R.string.no_match_pass_reg_error_message))
        }
        else if (errorCode.equals(AppConstant.TERM_CHECK_ERROR)) {
            showToast( getString(R.string.check_terms))
        }

    }


    /**
     * Copies the registered member into preferences, then opens MainActivity. The !! fields
     * (memberID, name, mobile, state and city ids and names, pincode) must be present, or a
     * NullPointerException is thrown before navigation. Optional fields are stored as "".
     */
    private fun updateUserInSharedPref(loginResponse: LoginResponse?) {

        saveIntoPrefs(AppConstant.USER_ID, loginResponse?.memberID!!)
        saveIntoPrefs(AppConstant.NAME, loginResponse.name!!)
        saveIntoPrefs(AppConstant.First_Name, loginResponse.firstName ?: "")
        saveIntoPrefs(AppConstant.Last_Name, loginResponse.lastName ?: "")
        saveIntoPrefs(AppConstant.EMAIL, loginResponse.email ?: "")
        saveIntoPrefs(AppConstant.MOBILE, loginResponse.mobile!!)
        saveIntoPrefs(AppConstant.BALANCE, loginResponse.balance ?: "")
        saveIntoPrefs(AppConstant.PICTURE, loginResponse.picture ?: "")
        saveIntoPrefs(AppConstant.DATE_OF_BIRTH, loginResponse.dateOfBirth ?: "")
        saveIntoPrefs(AppConstant.PACKAGE_ID, loginResponse.packageID ?: "")
        saveIntoPrefs(AppConstant.MEMBER_TYPE_ID, loginResponse.memberTypeID ?: "")
        // The password is taken from the form field as it is now, not from the server reply.
        saveIntoPrefs(AppConstant.PASSWORD, et_password.text.toString())
        saveIntoPrefs(AppConstant.IPADDRESS, ipaddress)
        saveIntoPrefs(AppConstant.ADDRESS, loginResponse.address ?: "")
        saveIntoPrefs(AppConstant.STATE_ID, loginResponse.state_id!!)
        saveIntoPrefs(AppConstant.CITY_ID, loginResponse.city_id!!)
        saveIntoPrefs(AppConstant.CITY_NAME, loginResponse.city_name!!)
        saveIntoPrefs(AppConstant.STATE_NAME, loginResponse.state_name!!)
        saveIntoPrefs(AppConstant.PINCODE, loginResponse.pincode!!)


        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK makes MainActivity the root of a fresh task, so Back cannot
        // return to this registration screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)



    }
}
