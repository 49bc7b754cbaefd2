/*
 * Shows and edits a member's profile, loading the reference lists first so the spinners can be
 * preselected from the profile. Requests are chained. The bank list reply starts the state
 * request, the state reply starts the profile request, and the profile reply fills the form and
 * selects the matching bank and state. That state selection then fetches the state's districts.
 * Every request goes through execute with a request code, and onResponseHandler branches on that
 * code to parse the JSON reply. The spinner choices are held in the state, district and bankId
 * strings, which stay empty while a placeholder row is chosen. submitProfile checks the form and
 * these strings before sending an update.
 */
package com.zalrelio.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import com.zalrelio.R
import com.zalrelio.pojo.ProfilePojo
import com.zalrelio.pojo.ServiceTypePojo
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.util.ArrayList
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_profile.*
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the spinner and date callbacks itself, so one onItemSelected serves all three
 * spinners and one onDateSet serves both pickers, telling them apart by view id or picker
 * instance.
 */
class ProfileActivity : BaseActivity(), AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener {

    /**
     * Request codes are passed to execute and come back to onResponseHandler, which picks its
     * parser by code alone, so each value must be distinct or one reply would be parsed by another
     * branch.
     */
    val PROFILE_REQUEST_CODE = 1001
    private val STATE_REQUEST_CODE = 1003
    private val DISTRICT_REQUEST_CODE = 1004
    private val BANK_REQUEST_CODE = 1002
    private val SUBMIT_PROFILE_REQUEST_CODE = 1005

    /**
     * Created once in initialize; the click listeners dereference them with !!, so initialize must
     * run before setListener, as onCreate orders it.
     */
    private var memberDobDatePicker: DatePickerDialog? = null
    private var nomineeDobDatePicker: DatePickerDialog? = null

    /**
     * Ids of the chosen state, district and bank as strings; an empty string means nothing is
     * chosen, which submitProfile rejects.
     */
    var state = ""
    var district = ""
    var bankId = ""

    /**
     * Backing lists shared with the adapters, so they are changed in place and followed by
     * notifyDataSetChanged; index 0 holds a placeholder row with id "0", which is why the
     * selection handler treats position 0 as no choice.
     */
    var stateList = ArrayList<ServiceTypePojo>()
    var districtList = ArrayList<ServiceTypePojo>()
    var bankList = ArrayList<ServiceTypePojo>()

    lateinit var districtAdapter: ArrayAdapter<ServiceTypePojo>
    lateinit var stateAdapter: ArrayAdapter<ServiceTypePojo>
    lateinit var bankAdapter: ArrayAdapter<ServiceTypePojo>

    /**
     * Set only by a successful profile reply; it is lateinit, so the district branch checks
     * isInitialized before reading it.
     */
    lateinit var pj: ProfilePojo

    val DATEPICKER_TAG = "datepicker"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // The progress bar is set up before initialize, which already starts the first request and
        // calls showProgress.
        val progressBar = findViewById(R.id.progressbar) as ProgressBar
        setupProgressBar(progressBar)
        setHeader("Profile")
        initialize()
        setListener()
    }

    private fun setListener() {
        spinner_state.onItemSelectedListener = this
        spinner_district.onItemSelectedListener = this
        spinner_bank.onItemSelectedListener = this
        // A tap while the picker is already showing is ignored, so the same dialog fragment is not
        // shown a second time.
        tie_dob.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                if (memberDobDatePicker != null && memberDobDatePicker!!.isVisible)
                    return
                else
                    memberDobDatePicker!!.show(fragmentManager, DATEPICKER_TAG)
            }
        })

        // Both pickers share DATEPICKER_TAG; the visibility check keeps each from being shown
        // again while it is open.
        tie_nominee_dob.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                if (nomineeDobDatePicker != null && nomineeDobDatePicker!!.isVisible)
                    return
                else
                    nomineeDobDatePicker!!.show(fragmentManager, DATEPICKER_TAG)
            }
        })

        tv_submit.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                submitProfile()
            }
        })
    }

    /**
     * Binds each spinner to its list through an adapter, creates both date pickers at today's
     * date, puts the state placeholder in place and starts the loading chain.
     */
    private fun initialize() {
        stateAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, stateList)
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_state.adapter = stateAdapter


        districtAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, districtList)
        districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_district.adapter = districtAdapter


        bankAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, bankList)
        bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_bank.adapter = bankAdapter

        // Both pickers open at the current date; onDateSet later tells them apart by instance.
        val calendar = Calendar.getInstance()
        memberDobDatePicker = DatePickerDialog.newInstance(this@ProfileActivity, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

        nomineeDobDatePicker = DatePickerDialog.newInstance(this@ProfileActivity, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

        // The state list needs its placeholder before any states arrive, because the state reply
        // appends after index 0.
        clearState()

        // Banks are loaded first, then states, then the profile itself
        getBank()
    }

    /**
     * Last step of the loading chain, reached from the state reply; it sends the stored user id
     * and password so the reply describes this member.
     */
    private fun getProfile() {
        val userId = getFromPrefs(AppConstant.USER_ID)
        val password = getFromPrefs(AppConstant.PASSWORD)

        // With no connection the chain stops here with a toast and no request, so the form is left
        // unfilled.
        if (!ConnectionDetector.isConnected(this@ProfileActivity)) {
            showToast(getString(R.string.internet_failure))
            return
        }
        showProgress()

        val jsonObject = JSONObject()
        try {
            jsonObject.put("MethodName", "GetProfile")
            jsonObject.put("UserID", userId)
            jsonObject.put("Password", password)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val json = jsonObject.toString()
        execute(json, PROFILE_REQUEST_CODE)
    }


    /**
     * Resets the district choice and list to the single placeholder row, so districts of a
     * previously chosen state do not linger.
     */
    fun clearDistrict() {
        district = ""
        districtList.clear()
        districtList.add(ServiceTypePojo("0", "Select District"))
        districtAdapter.notifyDataSetChanged()
    }

    /**
     * Resets the state choice and list to the single placeholder row that the state reply appends
     * after.
     */
    fun clearState() {
        state = ""
        stateList.clear()
        stateList.add(ServiceTypePojo("0", "Select State"))
        stateAdapter.notifyDataSetChanged()
    }

    /**
     * Middle step of the chain, started by the bank reply; its own reply appends the states and
     * then calls getProfile.
     */
    private fun getStates() {

        if (!ConnectionDetector.isConnected(this@ProfileActivity)) {
            showToast(getString(R.string.internet_failure))
            return
        }
        showProgress()
        val jsonObject = JSONObject()
        try {
            jsonObject.put("MethodName", "GetState")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val json = jsonObject.toString()
        execute(json, STATE_REQUEST_CODE)
    }

    /**
     * Called for each non-placeholder state selection; the reply is appended to districtList,
     * which clearDistrict has just cut down to its placeholder.
     */
    private fun getDistrict(stateId: String) {
        if (!ConnectionDetector.isConnected(this@ProfileActivity)) {
            showToast(getString(R.string.internet_failure))
            return
        }
        showProgress()
        val jsonObject = JSONObject()
        try {
            jsonObject.put("MethodName", "GetDistrict")
            jsonObject.put("StateID", stateId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val json = jsonObject.toString()
        execute(json, DISTRICT_REQUEST_CODE)
    }


    /**
     * First step of the chain; if the connection check fails here, neither states nor the profile
     * are requested.
     */
    private fun getBank() {
        if (!ConnectionDetector.isConnected(this@ProfileActivity)) {

            showToast(getString(R.string.internet_failure))
            return
        }
        showProgress()

        val jsonObject = JSONObject()
        try {
            jsonObject.put("MethodName", "getbanknames")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val json = jsonObject.toString()
        execute(json, BANK_REQUEST_CODE)
    }

    /**
     * Maps a spinner position to the id of the row at that position, with position 0, the
     * placeholder, mapped to an empty string. For example, choosing row 3 of the bank list stores
     * bankList[3].serviceTypeID in bankId.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (parent!!.id) {
            R.id.spinner_state -> {
                // The district list is reset on every state change, including a change back to the
                // placeholder, before any new districts are requested.
                clearDistrict()
                if (position != 0) {
                    state = stateList.get(position).serviceTypeID
                    getDistrict(state)
                } else {
                    state = ""
                }
            }
            R.id.spinner_district -> {
                if (position != 0) {
                    district = districtList.get(position).serviceTypeID
                } else {
                    district = ""
                }
            }
            R.id.spinner_bank -> {
                if (position != 0) {
                    bankId = bankList.get(position).serviceTypeID
                } else {
                    bankId = ""
                }
            }

        }
    }

    override fun onNothingSelected(p0: AdapterView<*>?) {
    }

    /**
     * Formats the date as day/month/year without zero padding. The picker's month is zero-based,
     * so year 1990, monthOfYear 0 and dayOfMonth 5 give "5/1/1990".
     */
    override  fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val date = dayOfMonth.toString() + "/" + (monthOfYear + 1) + "/" + year
        // Any picker other than the member one writes to the nominee field.
        if (view == memberDobDatePicker){
            tie_dob.setText(date)
        }else{
            tie_nominee_dob.setText(date)
        }
    }

    /**
     * Reads every field trimmed, checks them in a fixed order and reports only the first failure;
     * the request is sent only when every check passes.
     */
    private fun submitProfile() {

        val userId = getFromPrefs(AppConstant.USER_ID)
        val password = getFromPrefs(AppConstant.PASSWORD)

        // The ?. calls make each value nullable; TextUtils.isEmpty treats null like empty text, so
        // both fail validation.
        val careOfName = tie_care_of_name.text?.trim()
        val firstName = tie_name.text?.trim()
        val memberDob = tie_dob.text?.trim()
        val email = tie_email.text?.trim()
        val mobile = tie_mobile.text?.trim()
        val adharNumber = tie_adhar_no.text?.trim()
        val address = tie_address.text?.trim()
        val panNumber = tie_pan_number.text?.trim()
        val accountNumber = tie_account_no.text?.trim()
        val ifscCode = tie_ifsc_code.text?.trim()
        val bankBranch = tie_branch.text?.trim()
        val nFirstName = tie_nominee_name.text?.trim()
        val relation = tie_relation.text?.trim()
        val nomineeDob = tie_nominee_dob.text?.trim()
        val age = tie_age.text?.trim()



        // Connectivity is checked before any field, so when offline the user sees only the network
        // message.
        if (!ConnectionDetector.isConnected(this@ProfileActivity)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)

        } else if (TextUtils.isEmpty(careOfName)) {
            showValidationMessage(AppConstant.EMPTY_CARE_OF_ERROR_MESSAGE)
        } else if (TextUtils.isEmpty(memberDob)) {
            showValidationMessage(AppConstant.EMPTY_DOB_ERROR_MESSAGE)
        } else if (TextUtils.isEmpty(adharNumber)) {
            showValidationMessage(AppConstant.EMPTY_AADHAR_ERROR_MESSAGE)
        } else if (TextUtils.isEmpty(firstName)) {
            showValidationMessage(AppConstant.EMPTY_NAME_ERROR_MESSAGE)
        }else if (TextUtils.isEmpty(bankId)) {
            showValidationMessage(AppConstant.EMPTY_BANK_ERROR_MESSAGE)
        }else if (TextUtils.isEmpty(accountNumber)) {
            showValidationMessage(AppConstant.EMPTY_ACCOUNT_NO_ERROR_MESSAGE)
        }else if (TextUtils.isEmpty(ifscCode)) {
            showValidationMessage(AppConstant.EMPTY_IFSC_ERROR_MESSAGE)
        }else if (TextUtils.isEmpty(bankBranch)) {
            showValidationMessage(AppConstant.EMPTY_BRANCH_ERROR_MESSAGE)
        }else if (TextUtils.isEmpty(nFirstName)) {
            showValidationMessage(AppConstant.EMPTY_NOMINEE_NAME_ERROR_MESSAGE)
        }else if (TextUtils.isEmpty(relation)) {
            showValidationMessage(AppConstant.EMPTY_NOMINEE_RELATION_ERROR_MESSAGE)
        }else if (TextUtils.isEmpty(nomineeDob)) {
            showValidationMessage(AppConstant.EMPTY_NOMINEE_DOB_ERROR_MESSAGE)
        }else if (TextUtils.isEmpty(age)) {
            showValidationMessage(AppConstant.EMPTY_NOMINEE_AGE_ERROR_MESSAGE)
        }else if (TextUtils.isEmpty(state)) {
            showValidationMessage(AppConstant.EMPTY_STATE_ERROR_MESSAGE)
        }else if (TextUtils.isEmpty(district)) {
            showValidationMessage(AppConstant.EMPTY_DISTRICT_ERROR_MESSAGE)
        }else if (TextUtils.isEmpty(address)) {
            showValidationMessage(AppConstant.EMPTY_ADDRESS_ERROR_MESSAGE)
        }else if (TextUtils.isEmpty(panNumber)) {
            showValidationMessage(AppConstant.EMPTY_PAN_ERROR_MESSAGE)
        }else if (TextUtils.isEmpty(mobile)) {
            showValidationMessage(AppConstant.EMPTY_MOBILE_ERROR)
        }else if (TextUtils.isEmpty(email)) {
            showValidationMessage(AppConstant.EMPTY_EMAIL_ERROR)
        } else {

            // Field values are sent under the server's key names, with district sent as CityID and
            // bankId as BankerMasterID.
            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.put("MethodName", "UpdateProfile")
                jsonObject.put("UserID", userId)
                jsonObject.put("Password", password)
                jsonObject.put("FirstName", firstName)
                jsonObject.put("Careof", careOfName)
                jsonObject.put("StateID", state)
                jsonObject.put("DOB", memberDob)
                jsonObject.put("Email", email)
                jsonObject.put("Mobile", mobile)
                jsonObject.put("Adharno", adharNumber)

                jsonObject.put("PanNumber", panNumber)
                jsonObject.put("CityID", district)
                jsonObject.put("Address", address)
                jsonObject.put("BankerMasterID", bankId)
                jsonObject.put("AccountNumber", accountNumber)
                jsonObject.put("IFSCCode", ifscCode)
                jsonObject.put("BankBranch", bankBranch)
                jsonObject.put("NomineeName", nFirstName)
                jsonObject.put("nRelation", relation)
                jsonObject.put("nDOB", nomineeDob)
                jsonObject.put("nAge", age)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val json = jsonObject.toString()
            execute(json, SUBMIT_PROFILE_REQUEST_CODE)
        }

    }

    /**
     * Turns a validation code into its string resource and shows it as a toast; a code that
     * matches no branch shows nothing.
     */
    private fun showValidationMessage(code: Int) {

        if (code == AppConstant.INTERNET_FAILURE) {
            showToast(getString(R.string.internet_failure))
        } else if (code == AppConstant.EMPTY_NAME_ERROR_MESSAGE) {
            showToast(getString(R.string.name_empty_error_message))
        } else if (code == AppConstant.EMPTY_CARE_OF_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_care_of_error_message))

        } else if (code == AppConstant.EMPTY_DOB_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_dob_error_message))

        } else if (code == AppConstant.EMPTY_AADHAR_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_aadhar_error_message))
        }else if (code == AppConstant.EMPTY_BANK_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_bank_error_message))
        }else if (code == AppConstant.EMPTY_ACCOUNT_NO_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_account_no_error_message))
        }else if (code == AppConstant.EMPTY_IFSC_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_ifsc_error_message))
        }else if (code == AppConstant.EMPTY_BRANCH_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_branch_error_message))
        }else if (code == AppConstant.EMPTY_NOMINEE_NAME_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_nominee_name_error_message))
        }else if (code == AppConstant.EMPTY_NOMINEE_RELATION_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_nominee_relation_error_message))
        }else if (code == AppConstant.EMPTY_NOMINEE_DOB_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_nominee_dob_error_message))
        }else if (code == AppConstant.EMPTY_NOMINEE_AGE_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_nominee_age_error_message))
        }else if (code == AppConstant.EMPTY_STATE_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_state_error_message))
        }else if (code == AppConstant.EMPTY_DISTRICT_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_district_error_message))
        }else if (code == AppConstant.EMPTY_ADDRESS_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_address_error_message))
        }
        else if (code == AppConstant.EMPTY_EMAIL_ERROR) {
            showToast(getString(R.string.email_error_message))
        }else if (code == AppConstant.EMPTY_MOBILE_ERROR) {

            showToast(getString(R.string.empty_mobile_error_message))
        }
        else if (code == AppConstant.EMPTY_PAN_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_pan_error_message))
        }
    }

    /**
     * Dispatches every reply by the request code it was sent with. In each branch a Status of "0"
     * means success, and any other value shows the server's Error Description. JSONObject and
     * getString throw JSONException on a malformed reply or a missing key, and this method passes
     * that to its caller.
     */
    @Throws(JSONException::class)
    override fun onResponseHandler(response: String, requestCode: Int) {
        if (requestCode == PROFILE_REQUEST_CODE) {
            val jsonObject = JSONObject(response)
            val status = jsonObject.getString("Status")
            if (status == "0") {
                val memberId = jsonObject.getString("MemberID")
                val firstName = jsonObject.getString("FirstName")
                val careOfName = jsonObject.getString("CareOfName")
                val email = jsonObject.getString("Email")
                val memberDob = jsonObject.getString("memberDOB")
                val adharNumber = jsonObject.getString("AdharNumber")
                val panNumber = jsonObject.getString("PanNumber")
                // The state, city and bank ids arrive as ints and are later compared as strings
                // with the spinner row ids; for example, stateid 7 matches a row whose id is "7".
                val stateId = jsonObject.getInt("stateid")
                val cityId = jsonObject.getInt("cityid")
                val address = jsonObject.getString("Address")
                val mobile = jsonObject.getString("Mobile")
                val password = jsonObject.getString("password")
                val bankerMasterId = jsonObject.getInt("BankerMasterID")
                val accountNumber = jsonObject.getString("AccountNumber")
                val ifscCode = jsonObject.getString("IFSCCode")
                val bankBranch = jsonObject.getString("BankBranch")
                val nFirstName = jsonObject.getString("NFirstName")
                val relation = jsonObject.getString("Relation")
                val nomineeDob = jsonObject.getString("NomineeDOB")
                val age = jsonObject.getString("Age")
                // optString yields an empty string when the sponsor keys are absent, unlike the
                // getString reads above, which throw.
                val sponsorId = jsonObject.optString("SponsorID")
                val sponsorName = jsonObject.optString("sponsorName")

                pj = ProfilePojo(memberId, firstName, careOfName, email, memberDob,
                        adharNumber, panNumber, stateId, cityId, address, mobile, password,
                        bankerMasterId, accountNumber, ifscCode, bankBranch, nFirstName, relation,
                        nomineeDob, age, "", sponsorId, sponsorName)

                // Filling the form here also selects the bank and state, and the state selection
                // is what starts the district request.
                setProfile()

            } else {
                val errorDescription = jsonObject.getString("Error Description")
                showToast(errorDescription)
            }
        } else if (requestCode == STATE_REQUEST_CODE) {
            val jsonObject = JSONObject(response)
            val status = jsonObject.getString("Status")
            if (status == "0") {
                // States are appended after the placeholder that clearState put at index 0.
                val array = jsonObject.getJSONArray("data")
                val lenght = array.length()
                for (i in 0..lenght - 1) {
                    val obj = array.getJSONObject(i)
                    val stateId = obj.optString("StateID")
                    val stateName = obj.optString("StateName")

                    val sObj = ServiceTypePojo(stateId, stateName)
                    stateList.add(sObj)
                }
                stateAdapter.notifyDataSetChanged()
                // The profile is requested only after the states are present, so setProfile can
                // find its state row.
                getProfile()
            } else {
                val errorDescription = jsonObject.getString("Error Description")
                showToast(errorDescription)
            }
        } else if (requestCode == DISTRICT_REQUEST_CODE) {
            val jsonObject = JSONObject(response)
            val status = jsonObject.getString("Status")
            if (status == "0") {
                val array = jsonObject.getJSONArray("data")
                val lenght = array.length()
                for (i in 0..lenght - 1) {
                    val obj = array.getJSONObject(i)

                    val districtId = obj.optString("CityID")
                    val districtName = obj.optString("CityName")

                    val sObj = ServiceTypePojo(districtId, districtName)
                    districtList.add(sObj)
                }
                districtAdapter.notifyDataSetChanged()

                // There is no break here, so if several rows share the profile's city id the last
                // one is selected; setSelection reports the row through onItemSelected, which sets
                // district.
                val size = districtList.size
                for (i in 0..size - 1) {
                    val districtId = districtList.get(i).serviceTypeID
                    // Before the profile has come there is no district of its own to select.
                    if (::pj.isInitialized && districtId == pj.cityid.toString()) {
                        spinner_district.setSelection(i)
                    }
                }

            } else {
                val errorDescription = jsonObject.getString("Error Description")
                showToast(errorDescription)
            }
        } else if (requestCode == BANK_REQUEST_CODE) {
            val jsonObject = JSONObject(response)
            val status = jsonObject.getString("Status")
            if (status == "0") {
                // The bank placeholder is added here rather than in initialize, so it sits at
                // index 0, ahead of the server's banks.
                val sObj = ServiceTypePojo("0", "Select Bank")
                bankList.add(sObj)

                val array = jsonObject.getJSONArray("data")
                val lenght = array.length()
                for (i in 0..lenght - 1) {
                    val obj = array.getJSONObject(i)

                    val bankId = obj.optString("BankerMasterID")
                    val bankName = obj.optString("BankerMasterName")

                    val bankObj = ServiceTypePojo(bankId, bankName)
                    bankList.add(bankObj)
                }
                bankAdapter.notifyDataSetChanged()

                // Only a successful bank reply continues the chain to the states.
                getStates()

            } else {
                val errorDescription = jsonObject.getString("Error Description")
                showToast(errorDescription)
            }
        } else if (requestCode == SUBMIT_PROFILE_REQUEST_CODE) {
            val jsonObject = JSONObject(response)
            val status = jsonObject.getString("Status")
            if (status == "0") {
                val message = jsonObject.getString("Message")
                showToast(message)
                // On success the screen closes after showing the server's message.
                finish()

            } else {
                val errorDescription = jsonObject.getString("Error Description")
                showToast(errorDescription)
            }
        }
    }

    /**
     * Copies the loaded profile into the fields, then selects the bank and state rows whose ids
     * equal the profile's; when no row matches, the spinner keeps its current row.
     */
    private fun setProfile() {

        tie_sponser_id.setText(pj.sponsorID)
        tie_sponser_name.setText(pj.sponsorName)
        tie_adhar_no.setText(pj.adharNumber)
        tie_name.setText(pj.firstName)
        tie_care_of_name.setText(pj.careOfName)
        tie_dob.setText(pj.memberDOB)
        tie_account_no.setText(pj.accountNumber)
        tie_ifsc_code.setText(pj.IFSCCode)
        tie_branch.setText(pj.bankBranch)
        tie_nominee_name.setText(pj.nFirstName)
        tie_relation.setText(pj.relation)
        tie_nominee_dob.setText(pj.nomineeDOB)
        tie_age.setText(pj.age)
        tie_address.setText(pj.address)
        tie_pan_number.setText(pj.panNumber)
        tie_mobile.setText(pj.mobile)
        tie_email.setText(pj.email)
        tie_password.setText(pj.password)


        val  size = bankList.size
        for(i in 0..size-1){
            val bankId = bankList.get(i).serviceTypeID
            if (bankId == pj.bankerMasterID.toString()){
                spinner_bank.setSelection(i)
                break
            }

        }

        // Selecting the state goes through onItemSelected, which clears the districts and requests
        // that state's districts; their reply then selects the profile's city.
        val  size1 = stateList.size
        for(i in 0..size1-1){
            val stateId = stateList.get(i).serviceTypeID
            if (stateId == pj.stateid.toString()){
                spinner_state.setSelection(i)
                break
            }
        }
    }

    /**
     * Any failed request ends in the same generic message, and a failure inside the loading chain
     * stops the requests that would have followed it.
     */
    override fun onErrorHandler(err: Throwable) {
        showToast(getString(R.string.request_failed))
    }

}
