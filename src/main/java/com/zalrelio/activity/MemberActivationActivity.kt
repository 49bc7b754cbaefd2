/*
 * Runs a member activation screen where the user picks a package, a product and a delivery mode,
 * enters a member id and a pin, and submits them as a JSON request. The flow starts in onCreate,
 * which asks the server whether the logged-in member is active. Only a Status of "0" in that reply
 * leads onResponseHandler to call initialize, which builds the spinners, watches the member id
 * field and requests the package list. Picking a package requests its products. Every request goes
 * to execute with its own request code, and every reply comes back through onResponseHandler,
 * which branches on that code. The fields packageId, productId, deliverBy and amount are shared
 * state: onItemSelected writes them and activateMember reads them.
 */
package com.zalrelio.activity

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import com.zalrelio.R
import com.zalrelio.pojo.PackagePojo
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector

import org.json.JSONException
import org.json.JSONObject

/**
 * One listener instance serves all three spinners, and onItemSelected tells them apart by the
 * parent view's id.
 */
class MemberActivationActivity : BaseActivity(), AdapterView.OnItemSelectedListener {


    /**
     * These are lateinit and are assigned only in initialize, so they cannot be used before the
     * IsActiveMember reply succeeds.
     */
    lateinit var packageAdapter: ArrayAdapter<PackagePojo>
    lateinit var productAdapter: ArrayAdapter<PackagePojo>
    lateinit var deliverByAdapter: ArrayAdapter<String>


    /**
     * Each code tags one kind of request so onResponseHandler can route its reply, which means the
     * codes must stay distinct.
     */
    val MEMBER_ACTIVATION_REQUEST_CODE = 1001
    private val SPONSOR_DETAIL_REQUEST_CODE = 1002
    private val PACKAGE_REQUEST_CODE = 1003
    private val PRODUCT_REQUEST_CODE = 1004
    private val IS_MEMBER_ACTIVE_REQUEST_CODE = 1005

    /**
     * The adapters wrap these lists directly, so changing a list and then calling
     * notifyDataSetChanged refreshes its spinner. Index 0 of each list holds a placeholder entry.
     */
    var productList = ArrayList<PackagePojo>()
    var packageList = ArrayList<PackagePojo>()
    var deliverByList = ArrayList<String>()

    /**
     * An empty string means no selection; activateMember rejects an empty packageId, productId or
     * deliverBy.
     */
    var packageId = ""
    var productId = ""
    var deliverBy = ""
    var amount = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_activation)
        val progressBar = findViewById<ProgressBar>(R.id.progressbar)
        setupProgressBar(progressBar)
        setHeader("Member Activation")
        // The spinners get their adapters only later, in initialize, after the activation check
        // returns Status "0".
        isMemberActivated()
        setListener()

    }

    private fun setListener() {
        findViewById<Spinner>(R.id.spinner_package).onItemSelectedListener=this
        findViewById<Spinner>(R.id.spinner_product).onItemSelectedListener=this
        findViewById<Spinner>(R.id.spinner_deliver_by).onItemSelectedListener=this

        findViewById<TextView>(R.id.tv_submit).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
               activateMember()
            }

        })
    }

    /**
     * Expected to run once per screen, because deliverByList is appended to rather than cleared; a
     * second call would list every delivery option twice.
     */
    private fun initialize() {
        packageAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, packageList)
        packageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.spinner_package).adapter = packageAdapter

        productAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, productList)
        productAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.spinner_product).adapter = productAdapter

        deliverByList.add("Select Deliver By Product")
        deliverByList.add("Self")
        deliverByList.add("Courier")

        deliverByAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, deliverByList)
        deliverByAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.spinner_deliver_by).adapter = deliverByAdapter

        findViewById<TextInputEditText>(R.id.et_member_id).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

                // The sponsor lookup fires only at exactly 9 characters. For example, typing the
                // ninth character sends getSponsorName, while a tenth character, or deleting one,
                // clears the member name field.
                if (s.length == 9) {
                    getSponsorDetail(s.toString())
                } else {
                    findViewById<TextInputEditText>(R.id.et_member_name).setText("")
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                //Left blank intentionally
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                //Left blank intentionally
            }
        })

        getPackage()
    }


    override fun onResume() {
        refreshBalance()
        super.onResume()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        // The !! throws if the callback ever passes a null parent. Otherwise the spinner id
        // decides which selection field is updated.
        when(parent!!.id){
            R.id.spinner_package->{

                // Position 0 is the placeholder, so only a nonzero position is a real choice.
                // Position 2 reads packageList[2] for both the id and the amount.
                if(position!=0) {
                    packageId = packageList.get(position).ID
                    amount=packageList.get(position).amount
                    getProducts(packageId)

                    // Package "1" hides the pin field and the product picker, and any other
                    // package shows them again. The package response loop leaves out entries whose
                    // PackageID is "1".
                    if(packageId.equals("1")){
                        findViewById<TextInputLayout>(R.id.til_pin_number).visibility=View.GONE
                        findViewById<TextView>(R.id.tv_title_product).visibility=View.GONE
                        findViewById<Spinner>(R.id.spinner_product).visibility=View.GONE
                    }else{
                        findViewById<TextInputLayout>(R.id.til_pin_number).visibility=View.VISIBLE
                        findViewById<TextView>(R.id.tv_title_product).visibility=View.VISIBLE
                        findViewById<Spinner>(R.id.spinner_product).visibility=View.VISIBLE
                    }
                }else{
                    // Going back to the placeholder resets the package state and empties the whole
                    // product list, its placeholder included, so the product spinner stays empty
                    // until another package is chosen.
                    amount="0"
                    packageId=""
                    productId=""
                    productList.clear()
                    productAdapter.notifyDataSetChanged()
                }
            }
            R.id.spinner_product->{
                if(position!=0){
                    productId=productList.get(position).ID

                }else{
                    productId=""
                }
            }
            R.id.spinner_deliver_by->{
                if(position!=0){
                    deliverBy=deliverByList.get(position)

                }else{
                    deliverBy=""
                }
            }
        }
    }


    /**
     * Follows the same pattern as the other request builders: check connectivity, show progress,
     * build JSON with a MethodName, then pass it to execute with the matching code.
     */
    private fun isMemberActivated() {

        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.put("MethodName", "IsActiveMember")
                jsonObject.put("MemberId", getFromPrefs(AppConstant.USER_ID))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val request = jsonObject.toString()
            execute(request, IS_MEMBER_ACTIVE_REQUEST_CODE)
        }

    }

    private fun getPackage() {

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

            val request = jsonObject.toString()
            execute(request, PACKAGE_REQUEST_CODE)
        }

    }

    /**
     * The products returned depend on packageId, so each package choice sends a new request. The
     * reply then replaces productList.
     */
    private fun getProducts(packageId: String) {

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

            val request = jsonObject.toString()
            execute(request, PRODUCT_REQUEST_CODE)
        }

    }
    /**
     * sponsorId here is the text of the member id field; a Status "0" reply fills the member name
     * field.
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

            val request = jsonObject.toString()
            execute(request, SPONSOR_DETAIL_REQUEST_CODE)
        }

    }

    /**
     * The checks run in order, and the first one that fails shows a single toast and stops.
     * Connectivity is checked last, so an empty field is reported even when offline. For example,
     * with a package and a product chosen but deliverBy empty, only the deliver-by message
     * appears.
     */
    private fun activateMember() {
        val isNetConnected = ConnectionDetector.isConnected(this)
        // The stored mobile number is sent as UserID along with the stored password, and the
        // member id field is sent under MemberId.
        val mobileNumber: String = getFromPrefs(AppConstant.MOBILE)
        val password: String = getFromPrefs(AppConstant.PASSWORD)
        val sponsorId = findViewById<TextInputEditText>(R.id.et_member_id).text.toString().trim()
        val pinNumber=findViewById<TextInputEditText>(R.id.et_pin_number).text.toString().trim()

        if(TextUtils.isEmpty(packageId)) {
            showValidationMessage(AppConstant.EMPTY_PACKAGE_ERROR_MESSAGE)
        }else if(TextUtils.isEmpty(productId)) {
            showValidationMessage(AppConstant.EMPTY_PRODUCT_ERROR_MESSAGE)
        }else if(TextUtils.isEmpty(deliverBy)){
            showValidationMessage(AppConstant.EMPTY_DELIVER_BY_ERROR_MESSAGE)
        }else if(TextUtils.isEmpty(pinNumber)){
            showValidationMessage(AppConstant.EMPTY_PINCODE_ERROR_MESSAGE)
        }else if (TextUtils.isEmpty(sponsorId)) {
            showValidationMessage(AppConstant.EMPTY_SPONSER_ID)
        }else if (!isNetConnected) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.put("MethodName", "MemberActivation")
                jsonObject.put("UserID", mobileNumber)
                jsonObject.put("Password", password)
                jsonObject.put("PackageId", packageId)
                jsonObject.put("ProductId", productId)
                jsonObject.put("DeliverByProduct", deliverBy)
                jsonObject.put("PinNumber", pinNumber)
                jsonObject.put("MemberId", sponsorId)

            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val request = jsonObject.toString()
            execute(request, MEMBER_ACTIVATION_REQUEST_CODE)
        }
    }


    /**
     * Maps an error code to a string resource and shows it as a toast; a code that matches no
     * branch shows nothing.
     */
    private fun showValidationMessage(errorCode: Int) {
        when {
            errorCode == AppConstant.INTERNET_FAILURE -> {
                val message = resources.getString(R.string.internet_failure)
                showToast(message)
            }
            errorCode == AppConstant.EMPTY_PACKAGE_ERROR_MESSAGE -> {
                val message = resources.getString(R.string.empty_package_error_message)
                showToast(message)
            }
            errorCode == AppConstant.EMPTY_PRODUCT_ERROR_MESSAGE -> {
                val message = resources.getString(R.string.empty_product_error_message)
                showToast(message)
            }
            errorCode == AppConstant.EMPTY_DELIVER_BY_ERROR_MESSAGE -> {
                val message = resources.getString(R.string.empty_deliver_by_error_message)
                showToast(message)
            }
            errorCode == AppConstant.EMPTY_PINCODE_ERROR_MESSAGE -> {
                val message = resources.getString(R.string.empty_pincode_error_message)
                showToast(message)
            }
            errorCode == AppConstant.EMPTY_SPONSER_ID -> {
                val message = resources.getString(R.string.memberid_empty_error_message)
                showToast(message)
            }
        }

    }

    /**
     * JSONObject throws on text that is not valid JSON, and getString throws when a key is
     * missing. Status "0" means success for every request code, but the failure text comes from
     * "Message" for some replies and from "Error Description" for others.
     */
    override fun onResponseHandler(response: String, requestCode: Int) {
        val jsonObject = JSONObject(response)

        if (requestCode == MEMBER_ACTIVATION_REQUEST_CODE) {
            // On success the server message is shown and the screen closes. On failure optString
            // gives an empty snack if "Message" is absent.
            if (jsonObject.getString("Status") == "0") {
                val message: String = jsonObject.getString("Message")
                showToast(message)
                finish()
            } else {
                val errorMessage = jsonObject.optString("Message")
                showSnack(errorMessage)
            }

        } else if (requestCode == IS_MEMBER_ACTIVE_REQUEST_CODE) {
            // This reply gates the whole form: "0" builds it, and anything else shows the server
            // message and closes the screen.
            if (jsonObject.getString("Status") == "0") {
                initialize()
            } else {
                val message: String = jsonObject.getString("Message")
                showToast(message)
                finish()
            }

        } else if(requestCode==PACKAGE_REQUEST_CODE){
            if (jsonObject.getString("Status") == "0") {
                // The placeholder keeps list positions aligned with the position != 0 checks in
                // onItemSelected. This list is never cleared, so it is filled once only.
                val defaultPackage=PackagePojo("0","Select Package","0")
                packageList.add(defaultPackage)
                val jsonArray = jsonObject.getJSONArray("data")
                var packagepojo : PackagePojo
                var id:String
                var name:String
                var amount:String
                // When the data array is empty the range 0..-1 runs no iterations, and only the
                // placeholder remains.
                for (i in 0..(jsonArray.length() -1)) {
                    val jsonObject1 = jsonArray.getJSONObject(i)
                    id = jsonObject1.optString("PackageID")
                    name = jsonObject1.optString("PackageName")
                    amount=jsonObject1.optString("Price")
                    packagepojo = PackagePojo(id, name, amount)
                    if(jsonObject1.optString("PackageID")!="1") {
                        packageList.add(packagepojo)
                    }
                }

                packageAdapter.notifyDataSetChanged()
            } else {
                val message: String = jsonObject.getString("Error Description")
                showToast(message)
            }

        }else if(requestCode==PRODUCT_REQUEST_CODE){
            if (jsonObject.getString("Status") == "0") {
                // Clearing first makes a new package replace the old products instead of adding to
                // them.
                productList.clear()
                val defaultProduct=PackagePojo("0","Select Product","0")
                productList.add(defaultProduct)
                val jsonArray = jsonObject.getJSONArray("data")
                var productpojo : PackagePojo
                var id:String
                var name:String
                var amount:String
                for (i in 0..(jsonArray.length() -1)) {
                    val jsonObject1 = jsonArray.getJSONObject(i)
                    id = jsonObject1.optString("Id")
                    name = jsonObject1.optString("ProductName")
                    amount=jsonObject1.optString("ProductPrice")
                    productpojo = PackagePojo(id, name, amount)
                    productList.add(productpojo)
                }
                productAdapter.notifyDataSetChanged()
                // Puts the spinner back on the placeholder, so a product from the previous package
                // is not left showing.
                findViewById<Spinner>(R.id.spinner_product).setSelection(0)
            } else {
                val message: String = jsonObject.getString("Error Description")
                showToast(message)
            }
        }else if(requestCode==SPONSOR_DETAIL_REQUEST_CODE){
            if (jsonObject.getString("Status") == "0") {

                // getString throws if a success reply lacks "Name".
                findViewById<TextInputEditText>(R.id.et_member_name).setText(jsonObject.getString("Name"))
            } else {
                val message: String = jsonObject.getString("Error Description")
                showToast(message)
            }
        }
    }

    override fun onErrorHandler(err: Throwable) {

    }
}
