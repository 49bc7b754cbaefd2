/*
 * Shows the user's cart in a list and lets them change quantities or remove items, then confirm a
 * delivery address and submit a cash-on-delivery order. Each action builds a JSON body with a
 * "MethodName" and the user id from preferences, then passes it to execute with a request code.
 * The replies come back to onResponseHandler, which switches on that code. Quantity and remove
 * replies clear productList and call getCart again, so the list and payable total are always
 * rebuilt from server data. The continue button works in two steps, and the header text decides
 * whether a tap reveals the address or submits the order.
 */
package com.zalrelio.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.zalrelio.R
import com.zalrelio.adapter.CartAdapter
import com.zalrelio.pojo.AddressPojo
import com.zalrelio.pojo.CartPojo
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector

import kotlinx.android.synthetic.main.activity_cart.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements View.OnClickListener so that the adapter, which receives this activity, can route
 * remove taps back here.
 */
class CartActivity : BaseActivity(), View.OnClickListener {


    /**
     * Built over the same productList instance, so the list is changed in place and then the
     * adapter is notified, rather than being replaced.
     */
    lateinit var adapter: CartAdapter
    /**
     * Holds the rows from the last getCart reply. It is cleared before each refetch, and
     * submitOrder reads it directly.
     */
    var productList = ArrayList<CartPojo>()
    var addressList = ArrayList<AddressPojo>()
    /**
     * Set in initialize from saved preferences and replaced by the address picker's result.
     * showDeliveryAddress and submitOrder both read it.
     */
    lateinit var addressObj: AddressPojo


    /**
     * These codes tell the replies apart in onResponseHandler, so each one must stay distinct.
     */
    private var CHANGE_QUANTITY_REQUEST_CODE = 1002

    private var REMOVE_FROM_CART_REQUEST_CODE = 1003

    private var GET_CART_REQUEST_CODE = 1004
    private val CASH_ON_DELIVERY_REQUEST_CODE = 1006


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)
        // The progress bar is set up before initialize, because initialize ends in getCart, which
        // calls showProgress.
        setupProgressBar(findViewById(R.id.progressbar))
        setHeader(getString(R.string.my_cart))
        initialize()
        setListener()
    }

    private fun initialize() {
        adapter = CartAdapter(productList, this)
        val layoutManager = LinearLayoutManager(this)
        rv_cart_product.layoutManager = layoutManager
        rv_cart_product.itemAnimator = DefaultItemAnimator()
        rv_cart_product.adapter = adapter


        // Empty strings fill the three positions that have no preference value here.
        addressObj = AddressPojo("", getFromPrefs(AppConstant.USER_ID),
                getFromPrefs(AppConstant.EMAIL),
                getFromPrefs(AppConstant.NAME),
                getFromPrefs(AppConstant.DISTRICT_NAME),
                getFromPrefs(AppConstant.STATE_NAME),
                getFromPrefs(AppConstant.PINCODE),
                getFromPrefs(AppConstant.MOBILE), "",
                getFromPrefs(AppConstant.ADDRESS), "",
                getFromPrefs(AppConstant.STATE_ID),
                getFromPrefs(AppConstant.CITY_ID))

        // Runs last so the adapter is already attached when the reply fills productList.
        getCart()
    }


    private fun setListener() {
        // First tap shows the delivery address; once on the delivery step, the order is submitted.
        tv_continue.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The current step is stored only in the header text, which showDeliveryAddress
                // sets to the delivery string. Changing that string or the header elsewhere
                // changes what this button does.
                if (!header.text.equals(getString(R.string.delivery)))
                    showDeliveryAddress()
                else {
                    // An empty cart is checked only at submission, not when the address is first
                    // shown.
                    if (productList.size == 0)
                        showSnack("Cart is Empty")
                    else
                        submitOrder()
                }
            }
        })
        tv_change_address.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@CartActivity, AddAddressActivity::class.java)
                // The picked address comes back in onActivityResult under REQUEST_CODE.
                startActivityForResult(intent, REQUEST_CODE)
            }
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_remove -> {
                // The row position is read from the tag keyed by R.string.service and indexes
                // productList, so the list order must match the adapter's rows.
                val position = v!!.getTag(R.string.service) as Int
                removeFromCart(productList[position].productId)
            }
        }
    }

    /**
     * When offline, this shows a snack and sends nothing. Otherwise the reply is handled under
     * REMOVE_FROM_CART_REQUEST_CODE.
     */
    private fun removeFromCart(itemID: String) {
        val userId = getFromPrefs(AppConstant.USER_ID)
        if (!ConnectionDetector.isConnected(this))
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        else {
            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.put("MethodName", "getDeleteCartDetails")
                jsonObject.put("UserId", userId)
                jsonObject.put("ItemId", itemID)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val requestBody = jsonObject.toString()
            execute(requestBody, REMOVE_FROM_CART_REQUEST_CODE)
        }
    }

    /**
     * Requests the whole cart. The GET_CART_REQUEST_CODE branch appends the rows, so callers clear
     * productList first.
     */
    private fun getCart() {
        val userId = getFromPrefs(AppConstant.USER_ID)
        if (!ConnectionDetector.isConnected(this))
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        else {
            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.put("MethodName", "getCart")
                jsonObject.put("UserId", userId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val requestBody = jsonObject.toString()
            execute(requestBody, GET_CART_REQUEST_CODE)
        }
    }

    /**
     * Only INTERNET_FAILURE produces a message, and any other code is ignored.
     */
    private fun showValidationMessage(errorCode: Int) {
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            showSnack(getString(R.string.internet_failure))
        }
    }

    /**
     * Unlike the other request builders this one is public. If itemId is null, org.json's put
     * drops the "ItemId" key instead of sending a null value.
     */
    fun changeQuantity(qty: String, itemId: String?) {
        val userId = getFromPrefs(AppConstant.USER_ID)
        if (!ConnectionDetector.isConnected(this))
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        else {
            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.put("MethodName", "GetAddToCartDetails")
                jsonObject.put("UserId", userId)
                jsonObject.put("ItemId", itemId)
                jsonObject.put("qty", qty)

            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val requestBody = jsonObject.toString()
            execute(requestBody, CHANGE_QUANTITY_REQUEST_CODE)
        }
    }


    /**
     * Fields are joined with single spaces, so an empty field leaves a double space: "A", "" and
     * "B" become "A  B". Setting the header here is what switches the continue button to
     * submitting.
     */
    private fun showDeliveryAddress() {
        tv_delivery_name.visibility = View.VISIBLE
        tv_delivery_address.visibility = View.VISIBLE
        tv_delivery_mobile.visibility = View.VISIBLE
        tv_change_address.text = getString(R.string.change_or_add_address)
        tv_delivery_name.text = addressObj.userFullName
        tv_delivery_address.text = addressObj.userAddress + " " +
                addressObj.userAddress2 + " " +
                addressObj.userCity + " " + addressObj.userState + " " +
                addressObj.userCountry + " " + addressObj.userZip
        tv_delivery_mobile.text = addressObj.userPhone
        header.text = getString(R.string.delivery)
        card_address.visibility = View.VISIBLE
    }


    private fun submitOrder() {
        val array = JSONArray()

        var totalAmount = 0.0
        var CGST = 0.0
        var IGST = 0.0
        var SGST = 0.0
        var NetAmount = 0.0
        var PV = 0.0
        var discount = 0.0

        for (cart in productList) {
            val jsonObject = JSONObject()
            jsonObject.put("ProductId", cart.productId)
            jsonObject.put("Quantity", cart.quantity)
            jsonObject.put("TotalAmount", cart.totalAmount)
            jsonObject.put("CGSTPER", cart.CGST_Percent)
            jsonObject.put("IGSTPER", cart.IGST_Percent)
            jsonObject.put("SGSTPER", cart.SGST_Percent)
            jsonObject.put("CGSTAmount", cart.CGSTAmount)
            jsonObject.put("IGSTAmount", cart.IGSTAmount)
            jsonObject.put("SGSTAmount", cart.SGSTAmount)
            jsonObject.put("NetAmount", cart.netAmount)
            // The row's PV value is sent under the key "BV", both here and in the order totals.
            jsonObject.put("BV", cart.PV)
            jsonObject.put("Discount", cart.discount)
            array.put(jsonObject)

            totalAmount += cart.totalAmount.toDouble()
            CGST += cart.CGSTAmount.toDouble()
            IGST += cart.IGSTAmount.toDouble()
            SGST += cart.SGSTAmount.toDouble()
            NetAmount += cart.netAmount.toDouble()
            PV += cart.PV.toDouble()
            discount += cart.discount.toDouble()
        }

        val userId = getFromPrefs(AppConstant.USER_ID)
        // The stored user id and password go in the request body itself.
        val password = getFromPrefs(AppConstant.PASSWORD)

        if (!ConnectionDetector.isConnected(this))
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        else {
            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.put("MethodName", "submitOrder")
                jsonObject.put("UserID", userId)
                jsonObject.put("Password", password)
                jsonObject.put("Data", array)
                jsonObject.put("TotalAmount", totalAmount)
                jsonObject.put("CGSTAmount", CGST)
                jsonObject.put("IGSTAmount", IGST)
                jsonObject.put("SGSTAmount", SGST)
                jsonObject.put("NetAmount", NetAmount)
                jsonObject.put("BV", PV)
                jsonObject.put("Discount", discount)
                jsonObject.put("ShippingStateId", addressObj.stateName)
                jsonObject.put("ShippingDistrictId", addressObj.districtName)
                jsonObject.put("ShippingPincode", addressObj.userZip)
                jsonObject.put("ShippingAddress", addressObj.userAddress)
                jsonObject.put("ShippingName", addressObj.userFullName)
                jsonObject.put("ShippingMobile", addressObj.userPhone)
                jsonObject.put("ShippingEmail", addressObj.userEmail)
                // Cash on delivery is the only payment mode this activity sends.
                jsonObject.put("PaymentMode", "Cash On Delivery")

            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val requestBody = jsonObject.toString()
            execute(requestBody, CASH_ON_DELIVERY_REQUEST_CODE)
        }
    }

    /**
     * Request code for AddAddressActivity. It uses the activity-result channel, separate from the
     * server request codes above.
     */
    val REQUEST_CODE = 1001
    var isAddressChanged = false
    /**
     * Acts only on RESULT_OK for the address request. The intent is assumed to be present and to
     * carry the address extra. Redrawing also sets the header to the delivery step.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
            addressObj = data!!.getParcelableExtra(AddAddressActivity.EXTRA_ADD_ADDRESS)
            isAddressChanged = true
            showDeliveryAddress()
        }

    }

    override fun onResponseHandler(response: String, requestCode: Int) {
        if (requestCode == CHANGE_QUANTITY_REQUEST_CODE) {
            try {
                val jsonObject = JSONObject(response)
                // Across all branches, a status of "0" means success, and any other status shows
                // the "Error Description" field.
                if (jsonObject.getString("Status") == "0") {

                    showSnack(jsonObject.getString("Message"))
                    // Clearing is needed because the getCart reply appends. Without it every row
                    // would appear twice after a quantity change.
                    productList.clear()
                    adapter.notifyDataSetChanged()
                    getCart()
                } else {
                    showSnack((jsonObject.getString("Error Description")))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (requestCode == REMOVE_FROM_CART_REQUEST_CODE) {
            try {
                val jsonObject = JSONObject(response)
                if (jsonObject.getString("Status") == "0") {

                    // The adapter is notified next when the getCart reply arrives.
                    productList.clear()
                    getCart()
                } else {
                    showSnack((jsonObject.getString("Error Description")))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (requestCode == GET_CART_REQUEST_CODE) {
            try {
                val jsonObject = JSONObject(response)
                // Any non-zero status is shown as an empty cart: the amount card, bottom bar and
                // list are hidden and the no-data view appears.
                if (jsonObject.getString("Status") == "0") {
                    val jsonArray = jsonObject.getJSONArray("Data")
                    var CGSTAmount = 0.0
                    var IGSTAmount = 0.0
                    var SGSTAmount = 0.0
                    var totalNetAmount = 0.0

                    // For an empty "Data" array the range 0..-1 is empty, the list stays empty,
                    // and the totals stay 0.0.
                    for (i in 0..(jsonArray.length() - 1)) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val ProductId: String = jsonObject.getString("ProductId")
                        val ProductName: String = jsonObject.getString("ProductName")
                        val Quantity: String = jsonObject.getString("Quantity")
                        val Price: String = jsonObject.getString("Price")
                        val TotalAmount: String = jsonObject.getString("TotalAmount")
                        val CGSTPercent: String = jsonObject.getString("CGST%")
                        val SGSTPercent: String = jsonObject.getString("SGST%")
                        val IGSTPercent: String = jsonObject.getString("IGST%")
                        val CGST: String = jsonObject.getString("CGSTAmount")
                        val SGST: String = jsonObject.getString("SGSTAmount")
                        val IGST: String = jsonObject.getString("IGSTAmount")
                        val Discount: String = jsonObject.getString("Discount")
                        val NetAmount: String = jsonObject.getString("NetAmount")
                        val PV: String = jsonObject.getString("PV")
                        val Image: String = jsonObject.getString("Image")

                        val cartPojo = CartPojo(ProductId, ProductName, Quantity, Price, TotalAmount,
                                CGSTPercent, SGSTPercent, IGSTPercent, CGST, SGST, IGST, Discount,
                                NetAmount, PV, Image)
                        productList.add(cartPojo)
                        CGSTAmount += jsonObject.optDouble("CGSTAmount")
                        SGSTAmount += jsonObject.optDouble("SGSTAmount")
                        IGSTAmount += jsonObject.optDouble("IGSTAmount")

                        // optDouble gives NaN for a missing or non-numeric value, and that would
                        // make the displayed total NaN. Net amounts "100" and "50.5" sum to 150.5.
                        totalNetAmount += jsonObject.optDouble("NetAmount")

                    }

                    adapter.notifyDataSetChanged()
                    // Concatenation uses Double's toString, so a whole total shows as, for
                    // example, "150.0".
                    tv_amount_payable.text = "" + totalNetAmount
                    tv_bottom_total_amount.text = "" + totalNetAmount

                } else {
                    cv_amount.visibility = View.GONE
                    bottomBar.visibility = View.GONE
                    rv_cart_product.visibility = View.GONE
                    tv_no_data.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (requestCode == CASH_ON_DELIVERY_REQUEST_CODE) {
            // On success the message is toasted and finish closes the cart.
            val jsonObject = JSONObject(response)
            if (jsonObject.getString("Status") == "0") {
                showToast(jsonObject.optString("Message"))
                finish()
            } else
                showToast(jsonObject.getString("Error Description"))
        }
    }

    /**
     * Every failed request gets the same toast, whichever request code it was sent with.
     */
    override fun onErrorHandler(err: Throwable) {
        showToast(getString(R.string.request_failed))
    }
}
