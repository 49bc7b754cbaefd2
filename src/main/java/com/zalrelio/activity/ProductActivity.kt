/*
 * Shows one product whose fields arrive as intent extras and lets the user add it to the cart. The
 * buy-now and add-to-cart buttons both send the same GetAddToCartDetails request with quantity 1.
 * They differ only in isAddedToCart, which the response handler checks so that CartActivity opens
 * after a successful buy-now.
 */
package com.zalrelio.activity

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import com.zalrelio.R
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector
import org.json.JSONException
import org.json.JSONObject

class ProductActivity : BaseActivity() {
    private var ADD_TO_CART_REQUEST_CODE: Int = 1001
    private lateinit var userId: String
    lateinit var id: String
    lateinit var name: String
    lateinit var price: String
    /**
     * This is true only after buy now, and onResponseHandler reads it to decide whether to go on
     * to the cart.
     */
    var isAddedToCart: Boolean = false
    lateinit var oldPrice: String
    lateinit var image: String
    lateinit var desc: String

    /**
     * Called when the activity is first created.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product)
        setupProgressBar(findViewById(R.id.progressbar))
        setHeader("Product")
        initialize()
        setListener()
    }

    private fun setListener() {
        findViewById<TextView>(R.id.tv_buy_now).setOnClickListener { view ->
            isAddedToCart =true
            addToCart()
        }
        findViewById<TextView>(R.id.tv_add_to_cart).setOnClickListener { view ->
            isAddedToCart =false
            addToCart()
        }
    }

    private fun initialize() {
        userId = getFromPrefs(AppConstant.USER_ID)
        val extras = intent.extras
        if (null != extras) {
            // Each extra must be present because !! throws on a missing key, and addToCart reads
            // id, so the activity has to be started with these extras.
            id = extras.getString("ID")!!
            name = extras.getString("NAME")!!
            price = extras.getString("PRICE")!!
            oldPrice = extras.getString("OLD_PRICE")!!
            image = extras.getString("IMAGE")!!
            desc = extras.getString("DESC")!!

            findViewById<TextView>(R.id.tv_product_name).setText(name)
            findViewById<TextView>(R.id.tv_product_amount).setText(getString(R.string.rupee)+" "+price)
            findViewById<TextView>(R.id.tv_old_amount).setText(getString(R.string.rupee)+" "+oldPrice)
            // OR-ing in the flag keeps the view's existing paint flags and adds strike-through to
            // mark the old price.
            findViewById<TextView>(R.id.tv_old_amount).setPaintFlags(findViewById<TextView>(R.id.tv_old_amount).getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
            // The image value is a relative name appended to the base product URL.
            val imagePath = AppConstant.BASE_PRODUCT_IMAGE_URL + image
            setImagedata(imagePath, findViewById(R.id.image1))

            findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
            // The desc value is HTML, and passing an empty base URL, the text/html mime type and
            // UTF-8 encoding renders it inline.
            findViewById<WebView>(R.id.webview).loadDataWithBaseURL("", desc, "text/html", "UTF-8", "");

        }
    }

    private fun addToCart() {
        var isConnected = ConnectionDetector.isConnected(this)
        if (!isConnected) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            var jsonObject = JSONObject()
            try {
                jsonObject.put("MethodName", "GetAddToCartDetails")
                jsonObject.put("UserId", userId)
                jsonObject.put("ItemId", id)
                // The quantity sent from this screen is always 1.
                jsonObject.put("qty", 1)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            var requestString = jsonObject.toString()
            // The reply is routed to onResponseHandler under ADD_TO_CART_REQUEST_CODE.
            execute(requestString, ADD_TO_CART_REQUEST_CODE)

        }
    }

    private fun showValidationMessage(error_code: Int) {
        if (error_code == AppConstant.INTERNET_FAILURE) {
            var error_message = getString(R.string.internet_failure);
            showSnack(error_message)
        }
    }

    override fun onResponseHandler(response: String, requestCode: Int) {
        if (requestCode == ADD_TO_CART_REQUEST_CODE) {
            try {
                val jsonResponse = JSONObject(response)
                // A Status of "0" is success: the message is shown either way, and CartActivity
                // opens only when buy now started the request.
                if (jsonResponse.getString("Status") == "0") {
                    var message = jsonResponse.getString("Message")
                    showSnack(message)
                    if (isAddedToCart){
                        startActivity(Intent(this,CartActivity::class.java))
                    }
                } else {
                    val errorDescription =
                        jsonResponse.getString("Error Description")
                    showSnack(errorDescription)
                }
            } catch (e: Exception) {
                // A malformed reply is only logged and no message reaches the user.
                e.printStackTrace()
            }
        }
    }

    override fun onErrorHandler(err: Throwable) {

    }

}
