/*
 * Lets a user request pins by picking a package, a quantity and a payment mode, and for non-cash
 * modes also a bank, cheque or transfer details and a screenshot, then posts everything as one
 * JSON request. onCreate fills the spinners and starts a chain: the package list is fetched first,
 * and the bank list only after the package reply succeeds. Both replies arrive in
 * onResponseHandler, keyed by request code. Spinner selections write packageId, amount, bankId and
 * paymentMode, which the quantity watcher and submit read later. The screenshot goes through a
 * permission check, a chooser dialog, onActivityResult, compressImage and encoder, and its file
 * path is kept in photoPath for submit.
 */
package com.zalrelio.activity

import android.Manifest
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.content.FileProvider
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import com.zalrelio.R
import com.zalrelio.pojo.PackagePojo
import com.zalrelio.pojo.ServiceTypePojo
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector
import com.zalrelio.util.ImageLoadingUtlis
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import org.json.JSONException
import org.json.JSONObject

/**
 * The activity itself listens to all three spinners and to the cheque date picker. Network replies
 * come back in onResponseHandler with the request code that was given to execute.
 */
class PinRequestActivity : BaseActivity(),AdapterView.OnItemSelectedListener, com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener{

    /**
     * These are the codes given to execute. onResponseHandler branches on the same three values to
     * tell a pin request reply from the package and bank list replies.
     */
    private val REGISTER_REQUEST_CODE = 1002
    private val PACKAGE_REQUEST_CODE = 1005
    private val BANK_REQUEST_CODE = 1006
    lateinit var packageAdapter: ArrayAdapter<PackagePojo>
    lateinit var bankAdapter: ArrayAdapter<ServiceTypePojo>
    lateinit var paymentModeAdapter: ArrayAdapter<String>

    /**
     * Unit price of the selected package, kept as text. It is "0" while the placeholder row is
     * selected, and the quantity watcher multiplies it by the typed quantity.
     */
    var amount = "0"
    /**
     * An empty bankId, paymentMode or packageId means nothing is chosen yet. submit and
     * registerOnCash check them with TextUtils.isEmpty.
     */
    var bankId = ""
    var paymentMode = ""
    /**
     * These lists back the spinner adapters, so adding to them and calling notifyDataSetChanged
     * refreshes the spinners. Index 0 of each is a placeholder row, which is why onItemSelected
     * treats position 0 as no choice.
     */
    var packageList = ArrayList<PackagePojo>()
    var bankList = ArrayList<ServiceTypePojo>()
    var paymentModeList = ArrayList<String>()
    var packageId = ""

    private var image_picker_dialog: Dialog? = null
    private var cross_dialog: ImageView? = null
    val DATEPICKER_TAG = "datepicker"
    private var datePicker: DatePickerDialog? = null
    private var sharedPreferences: SharedPreferences? = null
    /**
     * SELECT_PHOTO and CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE tell onActivityResult whether the image
     * came from the gallery or from the camera.
     */
    private val SELECT_PHOTO = 457
    private val CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 456
    private val CAMERA_DIR = "/dcim/"
    /**
     * Path of the compressed JPEG that submit encodes. It stays empty until a pick and compression
     * succeed.
     */
    private var photoPath = ""
    /**
     * Absolute path of the temp file the camera writes into. It is stored before the camera is
     * launched because the captured image is read back from this file afterwards.
     */
    private var mCurrentPhotoPath :String? = null
    /**
     * Used as the request code for the storage and camera permission request, and
     * onRequestPermissionsResult matches on it.
     */
    private val READ_EXTERNAL_STORAGE = 101


    /**
     * setupProgressBar runs before initialize, which already starts the first network request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_request)
        val progressBar: ProgressBar = findViewById(R.id.progressbar)
        setupProgressBar(progressBar)
        initialize()
        setListener()
    }

    /**
     * The same activity handles all three spinners and tells them apart by view id in
     * onItemSelected.
     */
    private fun setListener() {
        val spinnerPayment: Spinner = findViewById(R.id.spinner_payment_mode)
        spinnerPayment.onItemSelectedListener = this

        val spinnerPackage:Spinner = findViewById(R.id.spinner_package)
        spinnerPackage.onItemSelectedListener = this

        val spinnerBank:Spinner = findViewById(R.id.spinner_bank)
        spinnerBank.onItemSelectedListener = this

        val chequeDate:TextInputEditText = findViewById(R.id.et_cheque_date)
        chequeDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Returns early while the picker is showing, so a second tap does not show the
                // same dialog again under DATEPICKER_TAG.
                if (datePicker != null && datePicker!!.isVisible)
                    return
                datePicker!!.show(fragmentManager, DATEPICKER_TAG)
            }
        })

        val quantity:TextInputEditText = findViewById(R.id.et_quantity)
        quantity.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Recomputes the total on every change. With amount "250" and quantity "3" this gives
            // 250.0 × 3 = 750.0, written as "750.0". An empty quantity clears the amount field.
            // The quantity field is enabled only after a package is chosen, so amount then holds
            // that package's price.
            override fun afterTextChanged(s: Editable) {
                val qty = s.toString()
                if (qty.length != 0) {
                    val Cost = amount.toDouble()
                    val Qty = Integer.parseInt(qty)
                    val totalAmount = Cost * Qty
                    val amount:TextInputEditText = findViewById(R.id.et_amount)
                    amount.setText(totalAmount.toString())
                } else {
                    val amount:TextInputEditText = findViewById(R.id.et_amount)
                    amount.setText("")
                }

            }
        })

        val submit:TextView = findViewById(R.id.tv_submit)
        submit.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                submit()
            }

        })

        // On Android M and later the storage and camera permissions must be granted at run time
        // before the chooser opens. Earlier versions grant them at install time, so the chooser
        // opens directly.
        val llScreenshot:LinearLayout = findViewById(R.id.ll_screenshot)
        llScreenshot.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    addPermissionDialogMarshMallow()
                } else {
                    showChooserDialog()
                }
            }
        })
    }

    /**
     * The adapters are bound to the still-empty lists here. The lists are filled later, when the
     * replies arrive.
     */
    private fun initialize(){
        setHeader("Register")

        packageAdapter = ArrayAdapter<PackagePojo>(this, android.R.layout.simple_spinner_dropdown_item, packageList)
        packageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner:Spinner = findViewById(R.id.spinner_package)
        spinner.adapter = packageAdapter

        bankAdapter = ArrayAdapter<ServiceTypePojo>(this, android.R.layout.simple_spinner_dropdown_item, bankList)
        bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val bankSpinner:Spinner = findViewById(R.id.spinner_bank)
        bankSpinner.adapter = bankAdapter

        // Position 0 is the placeholder that onItemSelected treats as no mode. onItemSelected and
        // submit compare the chosen text with "Cash" and "Pin Wallet", so those strings must match
        // exactly.
        paymentModeList.add("Select Payment Mode")
        paymentModeList.add("Cash")
        paymentModeList.add("Pin Wallet")
        paymentModeList.add("Cheque")
        paymentModeList.add("NEFT")
        paymentModeList.add("RTGS")
        paymentModeList.add("IMPS")

        paymentModeAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, paymentModeList)
        paymentModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val paymentSpinner:Spinner = findViewById(R.id.spinner_payment_mode)
        paymentSpinner.adapter = paymentModeAdapter

        // The picker is created once here, opening on today's date, and the cheque date field's
        // listener reuses it.
        val calendarDate = Calendar.getInstance()
        datePicker = DatePickerDialog.newInstance(this,
                calendarDate.get(Calendar.YEAR),
                calendarDate.get(Calendar.MONTH),
                calendarDate.get(Calendar.DAY_OF_MONTH))

        // This is the first link in the loading chain. getBank runs only from a successful package
        // reply.
        getPackage()
    }

    /**
     * Any mode other than Cash or Pin Wallet shows the bank spinner and the cheque fields, and
     * those two modes hide them. Hidden fields keep their earlier text and bankId, but the cash
     * path sends empty values for them.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when(parent!!.id){
            R.id.spinner_payment_mode ->{
                if(position != 0) {
                     paymentMode = paymentModeList.get(position)
                    if(paymentMode!="Cash" && paymentMode!="Pin Wallet"){
                        val tvBank:TextView = findViewById(R.id.tv_title_bank)
                        tvBank.setVisibility(View.VISIBLE)
                        val spinnerBank:Spinner = findViewById(R.id.spinner_bank)
                        spinnerBank.setVisibility(View.VISIBLE)
                        val tilCheque:TextInputLayout = findViewById(R.id.til_cheque_no)
                        tilCheque.setVisibility(View.VISIBLE)
                        val tilChequeDate:TextInputLayout = findViewById(R.id.til_cheque_date)
                        tilChequeDate.setVisibility(View.VISIBLE)
                    }else{
                        val tvBank:TextView = findViewById(R.id.tv_title_bank)
                        tvBank.setVisibility(View.GONE)
                        val spinnerBank:Spinner = findViewById(R.id.spinner_bank)
                        spinnerBank.setVisibility(View.GONE)
                        val tilCheque:TextInputLayout = findViewById(R.id.til_cheque_no)
                        tilCheque.setVisibility(View.GONE)
                        val tilChequeDate:TextInputLayout = findViewById(R.id.til_cheque_date)
                        tilChequeDate.setVisibility(View.GONE)
                    }
                }else {
                     paymentMode = ""
                }
            }
            // Choosing a package copies its ID and price and enables the quantity field. The
            // placeholder disables and clears quantity, and through the watcher that also clears
            // the amount field.
            R.id.spinner_package ->{
                if(position != 0) {
                    packageId = packageList.get(position).ID
                    amount = packageList.get(position).amount
                    val etQty:TextInputEditText = findViewById(R.id.et_quantity)
                    etQty.setEnabled(true)
                }else{
                    val etQty:TextInputEditText = findViewById(R.id.et_quantity)
                    etQty.setEnabled(false)
                    val quantity:TextInputEditText = findViewById(R.id.et_quantity)
                    quantity.setText("")
                    packageId = ""
                    amount = "0"
                }
            }
            R.id.spinner_bank ->{
                if(position != 0) {
                    bankId = bankList.get(position).serviceTypeID
                }else
                    bankId = ""

            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * monthOfYear is zero-based, so day 5 with month index 0 is written "5/1/" followed by the
     * year, with no zero padding. The view check makes sure only this picker writes the cheque
     * date field.
     */
    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val date:String = dayOfMonth.toString() + "/" + (monthOfYear + 1) + "/" + year
        if (view == datePicker) {
            val chequeDate:TextInputEditText = findViewById(R.id.et_cheque_date)
            chequeDate.setText(date)
        }

    }

    /**
     * With no connection it only shows a toast, so the chain stops and neither list is loaded.
     * Otherwise it shows progress and sends the package list request.
     */
    private fun getPackage(){
        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val obj = JSONObject()
            try {
                obj.put("MethodName", "getPackageList")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            var request = obj.toString()
            execute(request, PACKAGE_REQUEST_CODE)
        }
    }

    /**
     * Same shape as getPackage. It is called only from the success branch of the package reply.
     */
    private fun getBank(){
        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val obj = JSONObject()
            try {
                obj.put("MethodName", "getbanknames")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            var request = obj.toString()
            execute(request, BANK_REQUEST_CODE)
        }
    }
    

    /**
     * The screenshot is Base64-encoded first, before any check runs, so a picked image is read in
     * full on every tap. Cash and Pin Wallet go to registerOnCash. Other modes must pass the
     * checks below in order, and the first failing check shows its toast and stops.
     */
    private fun submit(){
        val screenShot = if(photoPath ==""){
            ""
        }else{
            val absolutePath = File(photoPath).absolutePath
            encoder(absolutePath)
        }

        val connectionStatus = ConnectionDetector.isConnected(this)
        val userId = getFromPrefs(AppConstant.MOBILE)
        val password = getFromPrefs(AppConstant.PASSWORD)
        val quantity:TextInputEditText = findViewById(R.id.et_quantity)
        val qty = quantity.getText().toString().trim()
        val amountEt:TextInputEditText = findViewById(R.id.et_amount)
        val amount = amountEt.getText().toString().trim()
        val chequeNum:TextInputEditText = findViewById(R.id.et_cheque_no)
        val chequeNo = chequeNum.getText().toString()
        val chequeDate:TextInputEditText = findViewById(R.id.et_cheque_date)
        val chequedate = chequeDate.getText().toString()

        if(TextUtils.isEmpty(paymentMode)){
            showValidationMessage(AppConstant.EMPTY_PAYMENT_ERROR_MESSAGE)
        } else if(paymentMode == "Cash" || paymentMode == "Pin Wallet"){
            registerOnCash(qty,amount,userId,password,connectionStatus);
        } else if(TextUtils.isEmpty(packageId)){
            showValidationMessage(AppConstant.EMPTY_PACKAGE_ERROR_MESSAGE)
        } else if(TextUtils.isEmpty(bankId)){
            showValidationMessage(AppConstant.EMPTY_BANK_ERROR_MESSAGE)
        } else if(TextUtils.isEmpty(chequeNo)){
            showValidationMessage(AppConstant.EMPTY_CHEQUE_ERROR_MESSAGE)
        } else if(TextUtils.isEmpty(chequedate)){
            showValidationMessage(AppConstant.EMPTY_CHEQUE_DATE_ERROR_MESSAGE)
        } else if(TextUtils.isEmpty(qty)){
            showValidationMessage(AppConstant.EMPTY_QTY_ERROR_MESSAGE)
        } else if(TextUtils.isEmpty(amount)){
            showValidationMessage(AppConstant.EMPTY_AMOUNT_ERROR)
        } else if(TextUtils.isEmpty(screenShot)){
            showValidationMessage(AppConstant.EMPTY_BASE_64_MESSAGE)
        } else if(!connectionStatus){
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val obj = JSONObject()
            try {
                obj.put("MethodName","PinRequest")
                obj.put("UserID",userId)
                obj.put("Password",password)
                obj.put("PaymentMode",paymentMode)
                obj.put("PackageId",packageId)
                obj.put("BankId",bankId)
                obj.put("Cheque/TransferId",chequeNo)
                obj.put("Cheque/TransferDate",chequedate)
                obj.put("Quantity",qty)
                obj.put("Amount",amount)
                obj.put("Screenshot",screenShot)

            } catch (e: JSONException) {
                e.printStackTrace()
            }

            var request = obj.toString()
            execute(request, REGISTER_REQUEST_CODE)
        }

    }

    /**
     * Checks only the package, quantity, amount and connection. Bank, cheque number, cheque date
     * and screenshot are sent as empty strings, whatever the hidden fields hold.
     */
    private fun registerOnCash(
            qty:String, amount:String , userId:String , password:String, connectionStatus:Boolean) {
        if (TextUtils.isEmpty(packageId)) {
            showValidationMessage(AppConstant.EMPTY_PACKAGE_ERROR_MESSAGE)
        }else if(TextUtils.isEmpty(qty)) {
            showValidationMessage(AppConstant.EMPTY_QTY_ERROR_MESSAGE)
        }else if(TextUtils.isEmpty(amount)) {
            showValidationMessage(AppConstant.EMPTY_AMOUNT_ERROR)
        }else if (!connectionStatus) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val obj = JSONObject()
            try {
                obj.put("MethodName", "PinRequest")
                obj.put("UserID",userId)
                obj.put("Password",password)
                obj.put("PaymentMode",paymentMode)
                obj.put("PackageId",packageId)
                obj.put("BankId","")
                obj.put("Cheque/TransferId","")
                obj.put("Cheque/TransferDate","")
                obj.put("Quantity",qty)
                obj.put("Amount",amount)
                obj.put("Screenshot","")

            } catch (e: JSONException) {
                e.printStackTrace()
            }

            var request = obj.toString()

            execute(request, REGISTER_REQUEST_CODE)
        }
    }

    /**
     * Reads the whole file into memory and encodes it with Base64.DEFAULT, which inserts line
     * breaks into the output. readBytes throws if the file is missing.
     */
    fun encoder(filePath: String): String {
        val bytes = File(filePath).readBytes()
        val base64 = Base64.encodeToString(bytes, Base64.DEFAULT)
        return base64
    }

    /**
     * Maps an AppConstant code to its string resource and shows it as a toast. A code not listed
     * here shows nothing.
     */
    private fun showValidationMessage(errorCode: Int) {
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            showToast(getString(R.string.internet_failure)!!)
        }else if (errorCode == AppConstant.EMPTY_PAYMENT_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_payment_error_message)!!)
        }else if (errorCode == AppConstant.EMPTY_PACKAGE_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_package_error_message)!!)
        } else if (errorCode == AppConstant.EMPTY_BANK_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_bank_error_message)!!)
        } else if (errorCode == AppConstant.EMPTY_CHEQUE_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_cheque_error_message)!!)
        } else if (errorCode == AppConstant.EMPTY_CHEQUE_DATE_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_cheque_date_error_message)!!)
        } else if (errorCode == AppConstant.EMPTY_QTY_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_qty_message)!!)
        } else if (errorCode == AppConstant.EMPTY_AMOUNT_ERROR) {
            showToast(getString(R.string.empty_amount_message)!!)
        } else if (errorCode == AppConstant.EMPTY_BASE_64_MESSAGE) {
            showToast(getString(R.string.empty_base64_message)!!)
        }
    }



    /**
     * In all three replies a Status of "0" means success, and a failure shows the "Error
     * Description" text. A successful pin request shows the server's Message and closes the
     * activity.
     */
    override fun onResponseHandler(response: String, requestCode: Int) {
        val jsonObject = JSONObject(response)

        if (requestCode == REGISTER_REQUEST_CODE) {
            val result = jsonObject.getString("Status")

            if (result == "0") {
                val message = jsonObject.optString("Message")
                showToast(message)
                finish()
            }else{
                val message = jsonObject.getString("Error Description")
                showToast(message)
            }
        } else if(requestCode == PACKAGE_REQUEST_CODE ){
            val result = jsonObject.getString("Status")

            if (result == "0") {
                // The placeholder row with ID "0" keeps index 0 matching the row that
                // onItemSelected skips. A package whose PackageID is "1" is left out of the list.
                val pkg = PackagePojo("0","Select Package","0")
                packageList.add(pkg)

                    val dataArray = jsonObject.getJSONArray("data")
                    val length: Int = dataArray.length()
                    for (i in 0 until length) {
                        val dataObject = dataArray.getJSONObject(i)

                        val packageId = dataObject.optString("PackageID")
                        val packageName = dataObject.optString("PackageName")
                        val packageAmount = dataObject.optString("Price")

                        val packageData = PackagePojo(packageId, packageName, packageAmount)
                        if (dataObject.optString("PackageID") != "1")
                            packageList.add(packageData)
                    }
                        packageAdapter.notifyDataSetChanged()

                // Banks are requested only here, after the packages have loaded, so the two
                // requests never overlap.
                getBank()

            }else{
                val message = jsonObject.getString("Error Description")
                showToast(message)
            }
        }else if(requestCode == BANK_REQUEST_CODE ){
            val result = jsonObject.getString("Status")

            if (result == "0") {
                // Same placeholder layout as the package list, so position 0 maps to bankId "".
                val bank = ServiceTypePojo("0","Select Bank")
                bankList.add(bank)

                val dataArray = jsonObject.getJSONArray("data")
                val length: Int = dataArray.length()
                for (i in 0 until length) {
                    val dataObject = dataArray.getJSONObject(i)

                    val bankId = dataObject.optString("BankerMasterID")
                    val bankName = dataObject.optString("BankerMasterName")

                    val bankData = ServiceTypePojo(bankId, bankName)
                    bankList.add(bankData)
                }
                bankAdapter.notifyDataSetChanged()

            }else{
                val message = jsonObject.getString("Error Description")
                showToast(message)
            }
        }
    }

    /**
     * Asks for storage and camera access. Permissions never asked before are requested, and they
     * are marked as asked only when sharedPreferences is non-null. When both were asked before,
     * the chooser opens if at least one is not rejected. For example, with only the camera
     * rejected, the rejected count is 1, which is below 2, so the chooser opens.
     */
    private fun addPermissionDialogMarshMallow() {
        val permissions = ArrayList<String>()
        permissions.add(WRITE_EXTERNAL_STORAGE)
        permissions.add(Manifest.permission.CAMERA)
        permissionsToRequest = findUnAskedPermissions(permissions)
        permissionsRejected = findRejectedPermissions(permissions)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionsToRequest!!.size > 0) {
                requestPermissions(permissionsToRequest!!.toTypedArray(), READ_EXTERNAL_STORAGE)
                for (permission in permissionsToRequest!!) {

                    if (sharedPreferences != null)
                        markAsAsked(permission, sharedPreferences!!)
                }
            } else {
                if (permissionsRejected!!.size < permissions.size) {
                    showChooserDialog()
                }
                if (permissionsRejected!!.size > 0) {
                    requestPermissions(permissionsToRequest!!.toTypedArray(), READ_EXTERNAL_STORAGE)
                    for (permission in permissionsToRequest!!) {
                        if (sharedPreferences != null) {
                            markAsAsked(permission, sharedPreferences!!)
                        }
                    }
                }
            }

        }
    }

    /**
     * Filled from the last tap by findUnAskedPermissions and findRejectedPermissions.
     * onRequestPermissionsResult also appends to permissionsRejected.
     */
    private var permissionsToRequest: MutableList<String>? = null
    private var permissionsRejected: MutableList<String>? = null

    /**
     * Only write storage is checked. If it is granted the chooser opens; otherwise it is recorded
     * as rejected, its asked mark is cleared and a snack shows the message with the rejected
     * count.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            READ_EXTERNAL_STORAGE -> {
                if (hasPermission(WRITE_EXTERNAL_STORAGE)) {
                    // permissions granted.
                    showChooserDialog()
                } else {
                    permissionsRejected?.add(WRITE_EXTERNAL_STORAGE)
                    clearMarkAsAsked(WRITE_EXTERNAL_STORAGE)

                    val message = getString(R.string.permission_msg)
                    makePostRequestSnack(
                            message,
                            permissionsRejected!!.size)
                }
            }
        }
    }

    /**
     * Builds a new dialog on every call. Both the gallery and camera options dismiss it after
     * launching their intent, and the cross icon just dismisses it.
     */
    private fun showChooserDialog() {
        image_picker_dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        image_picker_dialog!!.setContentView(R.layout.custom_imageupload_dialog)
        image_picker_dialog!!.setCancelable(true)

        val gallery = image_picker_dialog!!.findViewById(R.id.galleryLayout) as LinearLayout
        val camera = image_picker_dialog!!.findViewById(R.id.cameraLayout) as LinearLayout
        cross_dialog = image_picker_dialog!!.findViewById(R.id.cross_dialog) as ImageView

        cross_dialog!!.setOnClickListener { view ->
            image_picker_dialog!!.dismiss()
        }
        gallery.setOnClickListener { view ->
            // pick a photo from the gallery
            val galleryintent = Intent(Intent.ACTION_PICK,  MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(galleryintent, SELECT_PHOTO)

            image_picker_dialog!!.dismiss()
            image_picker_dialog!!.hide()
        }
        camera.setOnClickListener { view ->
            // take a photo with the camera into a temp file
            val cameraintent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            try {
                // The timestamp keeps file names distinct. When albumDir is null,
                // File.createTempFile falls back to the system temp directory.
                val imageFile = File.createTempFile(
                        "bmh" + SimpleDateFormat("yyyyMMdd_HHmmss")
                                .format(Date()) + "_",
                        "bmh",
                        albumDir)
                mCurrentPhotoPath = imageFile.absolutePath
                // The camera app receives a content URI from FileProvider, whose authority is
                // built from the package name. FileProvider requires that authority to match a
                // provider declared in the manifest.
                val photoURI = FileProvider.getUriForFile(this,
                        applicationContext.packageName + ".my.package.name.provider", imageFile)
                cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

            } catch (e: Exception) {
                // no file the camera could write to: the photo would be lost
                e.printStackTrace()
                showToast(getString(R.string.photo_file_error))
                image_picker_dialog!!.dismiss()
                return@setOnClickListener
            }


            // The camera writes the full-size image to the EXTRA_OUTPUT file, and onActivityResult
            // reads it back through mCurrentPhotoPath.
            startActivityForResult(cameraintent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)

            image_picker_dialog!!.dismiss()
            image_picker_dialog!!.hide()
        }
        image_picker_dialog!!.show()
    }

    /**
     * Resolves to a CameraPicture folder under the public Pictures directory. mkdirs also returns
     * false when the folder already exists, so exists decides the outcome. The result is null when
     * storage is not mounted or the folder cannot be created.
     */
    private val albumDir: File?
        get() {
            var storageDir: File? = null

            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {

                storageDir =
                        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                "CameraPicture")

                if (storageDir != null) {
                    if (!storageDir.mkdirs()) {
                        if (!storageDir.exists()) {
                            return null
                        }
                    }
                }

            }

            return storageDir
        }

    /**
     * Decodes only the bounds first and fits the size within 612×816 while keeping the aspect
     * ratio. It then decodes a subsampled bitmap, draws it scaled onto the target bitmap, rotates
     * it by its EXIF orientation and writes a JPEG at quality 80 to a new file. It returns that
     * path, or "" when the file cannot be opened.
     */
    private fun compressImage(imageUri: String, check: Int): String {

        var scaledBitmap: Bitmap? = null

        val options = BitmapFactory.Options()

        //by setting this field as true, the actual bitmap pixels are not loaded in the memory. Just the bounds are loaded. If
        //you try the use the bitmap here, you will get null.
        options.inJustDecodeBounds = true
        var bmp = BitmapFactory.decodeFile(imageUri, options)

        var actualHeight = options.outHeight
        var actualWidth = options.outWidth

        //max Height and width values of the compressed image is taken as 816x612

        val maxHeight = 816.0f
        val maxWidth = 612.0f
        var imgRatio = actualWidth.toFloat() / actualHeight
        val maxRatio = maxWidth / maxHeight

        //width and height values are set maintaining the aspect ratio of the image

        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // A 1000×2000 image has ratio 0.5, below 0.75, so it scales by 816/2000 to 408×816. A
            // 4000×3000 image has ratio 1.33, so it scales by 612/4000 to 612×459. A 3000×4000
            // image has exactly 0.75 and becomes 612×816. Images inside both bounds keep their
            // size.
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight
                actualWidth = (imgRatio * actualWidth).toInt()
                actualHeight = maxHeight.toInt()
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth
                actualHeight = (imgRatio * actualHeight).toInt()
                actualWidth = maxWidth.toInt()
            } else {
                actualHeight = maxHeight.toInt()
                actualWidth = maxWidth.toInt()

            }
        }

        //setting inSampleSize value allows to load a scaled down version of the original image

        options.inSampleSize = ImageLoadingUtlis(this).calculateInSampleSize(options, actualWidth, actualHeight)

        //inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false

        options.inDither = false
        // Gives the decoder a 16 KB scratch buffer.
        options.inTempStorage = ByteArray(16 * 1024)

        try {
            //load the bitmap from its path
            bmp = BitmapFactory.decodeFile(imageUri, options)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()

        }

        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()
        }

        // After the second decode, outWidth and outHeight hold the subsampled size, so these
        // ratios scale the decoded bitmap exactly to the target. Drawing it centred, with the
        // scale pivot at the middle, fills the target bitmap.
        val ratioX = actualWidth / options.outWidth.toFloat()
        val ratioY = actualHeight / options.outHeight.toFloat()
        val middleX = actualWidth / 2.0f
        val middleY = actualHeight / 2.0f

        val scaleMatrix = Matrix()
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)

        val canvas = Canvas(scaledBitmap!!)
        canvas.matrix = scaleMatrix
        canvas.drawBitmap(bmp, middleX - bmp.width / 2, middleY - bmp.height / 2, Paint(Paint.FILTER_BITMAP_FLAG))

        //check the rotation of the image and display it properly

        try {
            // Decoded pixels ignore the EXIF orientation, so it is read from the source file. The
            // values 90, 180 and 270 rotate the scaled bitmap, and any other value leaves the
            // matrix as identity. An IOException is only logged, and the unrotated image is kept.
            val exif = ExifInterface(imageUri)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
            Log.d("EXIF", "Exif: $orientation")
            val matrix = Matrix()
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180f)
                Log.d("EXIF", "Exif: $orientation")
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90f)
                Log.d("EXIF", "Exif: $orientation")
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270f)
                Log.d("EXIF", "Exif: $orientation")
            }
            scaledBitmap = Bitmap.createBitmap(scaledBitmap!!, 0, 0, scaledBitmap.width, scaledBitmap.height,
                    matrix, true)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // The filename getter builds a new name on each access, so it is read once here, and the
        // write and the return value refer to the same file.
        val filename = filename
        val out: FileOutputStream
        try {
            out = FileOutputStream(filename)

            //write the compressed bitmap at the destination specified by filename.
            out.use { scaledBitmap!!.compress(Bitmap.CompressFormat.JPEG, 80, it) }

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            showToast(getString(R.string.photo_file_error))
            return ""
        }

        return filename

    }

    /**
     * Builds the path from the MyFolder/Images folder under the external storage root, creating it
     * if absent, plus the current time in milliseconds and ".jpg".
     */
    private val filename: String
        get() {
            val file = File(Environment.getExternalStorageDirectory().path, "MyFolder/Images")
            if (!file.exists()) {
                file.mkdirs()
            }
            val uriSting = file.absolutePath + "/" + System.currentTimeMillis() + ".jpg"
            return uriSting

        }

    /**
     * Only RESULT_OK is handled. A cancelled pick leaves the previous screenshot and photoPath as
     * they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == SELECT_PHOTO) {
                // The gallery returns a content URI, which is resolved to a file path through the
                // MediaStore DATA column because compressImage and ExifInterface take a path.
                val selectedImage = data!!.data
                val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                val cursor = contentResolver.query(selectedImage!!,
                        filePathColumn, null, null, null)
                cursor!!.moveToFirst()

                val columnIndex = cursor.getColumnIndex(filePathColumn[0])

                //path of gallery image
                val picturePath = cursor.getString(columnIndex)
                cursor.close()

                val filePath = compressImage(picturePath, 1)
                val imgFile = File(filePath)

                val myBitmap = BitmapFactory.decodeFile(imgFile.absolutePath)

                val ivScreenshot = findViewById<ImageView>(R.id.iv_screenshot)
                ivScreenshot!!.setImageBitmap(myBitmap)
                // photoPath stays "" when compression returned "", so for non-cash modes submit
                // shows the missing screenshot message.
                photoPath = if (filePath == "") "" else imgFile.absolutePath


            } else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The camera returns its image in the temp file created before launch, so that
                // saved path is compressed rather than anything in data.
                val filePath = mCurrentPhotoPath?.let { compressImage(it, 0) }
                val imgFile = File(filePath)
                val myBitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                val ivScreenshot = findViewById<ImageView>(R.id.iv_screenshot)
                ivScreenshot!!.setImageBitmap(myBitmap)
                photoPath = if (filePath == "") "" else imgFile.absolutePath
            }

            // After any successful result the preview is shown, and the add icon and upload title
            // are hidden.
            val iv_image = findViewById<ImageView>(R.id.iv_screenshot)
            iv_image.setVisibility(View.VISIBLE)

            val ivAdd = findViewById<ImageView>(R.id.iv_add)
            ivAdd.setVisibility(View.GONE)

            val tvTitle = findViewById<TextView>(R.id.tv_title_upload)
            tvTitle.setVisibility(View.GONE)
        }
    }

    override fun onErrorHandler(err: Throwable) {
    }
}
