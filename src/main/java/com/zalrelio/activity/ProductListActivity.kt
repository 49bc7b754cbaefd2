/*
 * Shows a two-column grid of products for the category passed in the launching intent, and loads
 * further pages as the user scrolls to the end. Requests go out through execute with
 * PRODUCT_LIST_REQUEST_CODE or ADD_TO_CART_REQUEST_CODE, and onResponseHandler or onErrorHandler
 * receives the result. productList is shared by the adapter, the scroll listener and the response
 * handler. In it, a null entry marks the loading row, isLoading blocks a second page request while
 * one is pending, and count grows with each non-empty page. Tapping an item opens ProductActivity
 * with its details, and tapping its add-to-cart button posts the item with quantity one.
 */
package com.zalrelio.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import com.zalrelio.R
import com.zalrelio.adapter.ProductsAdapter
import com.zalrelio.pojo.ProductPojo
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector
import kotlinx.android.synthetic.main.activity_product_list.*
import org.json.JSONException
import org.json.JSONObject

class ProductListActivity : BaseActivity(), View.OnClickListener {

    /**
     * True while a page request is pending or once the server reports a non-success status; the
     * scroll listener asks for a page only while it is false.
     */
    var isLoading: Boolean = false
    /**
     * Request codes passed to execute and compared in onResponseHandler to tell product-page
     * replies from add-to-cart replies.
     */
    private var PRODUCT_LIST_REQUEST_CODE = 1001
    private var ADD_TO_CART_REQUEST_CODE = 1002
    private var cat: String = ""
    var pos: Int = 0
    lateinit var adapter: ProductsAdapter
    /**
     * Entries are nullable so the list can hold the null loading row; the adapter gets this same
     * list instance, so it must be changed in place and followed by a notify call.
     */
    var productList: ArrayList<ProductPojo?> = ArrayList()
    /**
     * Number of non-empty pages received so far, sent as NoOfRecords; for example, after two
     * non-empty pages the next request sends 2.
     */
    private var count =0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_list)
        val progressbar = findViewById(R.id.progressbar) as ProgressBar
        setupProgressBar(progressbar)
        initialize()
    }

    private fun initialize() {
        setHeader("Prouducts")
        cat = intent.getStringExtra("Category")
        adapter = ProductsAdapter(productList, this)
        val layoutManager = GridLayoutManager(this, 2)
        rv_products.layoutManager = layoutManager
        rv_products.itemAnimator = DefaultItemAnimator()
        rv_products.adapter = adapter
        // The first page is fetched with an empty list and no loading row, so the row removal in
        // onResponseHandler is skipped for it.
        getProducts()
        initScrollListener()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ll_item -> {
                // The row position is read from the view tag stored under the R.string.service
                // key; the entry at that position must be non-null for the !! reads below.
                val pos = v.getTag(R.string.service) as Int
                val intent = Intent(this@ProductListActivity, ProductActivity::class.java)
                intent.putExtra("ID", productList.get(pos)!!.itemID)
                intent.putExtra("NAME", productList.get(pos)!!.itemName)
                intent.putExtra("PRICE", productList.get(pos)!!.itemPrice)
                intent.putExtra("OLD_PRICE", productList.get(pos)!!.oldPrice)
                intent.putExtra("IMAGE", productList.get(pos)!!.itemImage)
                intent.putExtra("DESC", productList.get(pos)!!.itemLongDesc)
                startActivity(intent)
            }
            R.id.btn_add_to_cart ->{
                val pos = v.getTag(R.string.service) as Int
                addToCart(pos)
            }
        }
    }

    private fun initScrollListener() {
        rv_products.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.getLayoutManager()
                if (layoutManager != null) {
                    if (!isLoading) {
                        // GridLayoutManager extends LinearLayoutManager, so the cast holds on this
                        // screen; with 10 entries, a page is requested once index 9 is fully
                        // visible.
                        if ((layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition() == productList.size - 1) {
                            //bottom of list!
                            isLoading = true
                            // a null entry stands for the loading row until the next page arrives
                            productList.add(null)
                            adapter.notifyItemInserted(productList.size-1)
                            getProducts()
                        }
                    }
                }
            }
        })
    }

    private fun getProducts() {
        val isInternet = ConnectionDetector.isConnected(this@ProductListActivity)
        val mobile = getFromPrefs(AppConstant.MOBILE)
        if (!isInternet) {
            showToast(getString(R.string.internet_failure))
            // Without a connection, the loading row added by the scroll listener is taken back so
            // that a later scroll can retry.
            dropLoadingRow()
        } else {
            showProgress()
            val request = JSONObject()
            try {
                request.put("MethodName", "getEcommerceProduct")
                request.put("SubCategoryId", cat)
                request.put("NoOfRecords", count)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val send = request.toString()
            execute(send, PRODUCT_LIST_REQUEST_CODE)
        }
    }

    /**
     * Posts the item at pos for the user id saved in prefs, with a fixed quantity of 1;
     * onResponseHandler shows the reply as a snackbar.
     */
    private fun addToCart(pos: Int) {
        val itemID = productList.get(pos)!!.itemID
        val itemName = productList.get(pos)!!.itemName
        val itemPrice = productList.get(pos)!!.itemPrice
        val itemImage = productList.get(pos)!!.itemImage
        val userId = getFromPrefs(AppConstant.USER_ID)
        val isInternet = ConnectionDetector.isConnected(this@ProductListActivity)
        if (!isInternet) {
            showToast(getString(R.string.internet_failure))
        } else {
            showProgress()
            val request = JSONObject()
            try {
                request.put("MethodName", "GetAddToCartDetails")
                request.put("UserId", userId)
                request.put("ItemId", itemID)
                request.put("qty", 1)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val send = request.toString()
            execute(send, ADD_TO_CART_REQUEST_CODE)
        }
    }

    override fun onResponseHandler(response: String, requestCode: Int) {
        if (requestCode == PRODUCT_LIST_REQUEST_CODE) {
            try {
                if (productList.size!=0){
                    // Drops the last entry, which for a page fetched by scrolling is the null
                    // loading row; scrollPosition is taken after the removal, so it equals that
                    // row's old index.
                    productList.removeAt(productList.size-1)
                    val scrollPosition = productList.size
                    adapter.notifyItemRemoved(scrollPosition)
                }
                val obj = JSONObject(response)
                // A Status of "0" marks success; any other status, or a parse failure caught
                // below, leaves the list unchanged apart from the row removal.
                if (obj.getString("Status") == "0") {
                    val arr = obj.getJSONArray("Data")
                    // Only a non-empty page re-enables scroll loading and advances count; an empty
                    // success page leaves isLoading as it was.
                    if (arr.length()>0){
                        isLoading =false
                        ++count
                    }
                    for (i in 0..arr.length() - 1) {
                        val json = arr.getJSONObject(i)
                        val productPojo = ProductPojo(
                            json.getString("id"),
                            json.getString("product_name"),
                            json.getString("price"),
                            json.getString("Old_price"),
                            json.getString("image"),
                            json.getInt("stock_quantity"),
                            json.getString("Descriptions")
                        )
                        productList.add(productPojo)
                    }
                    tv_no_data.visibility = View.GONE
                    rv_products.visibility = View.VISIBLE
                }else{
                    // A non-success status keeps isLoading true, so the scroll listener requests
                    // no further pages.
                    isLoading = true
                    // The no-data message replaces the grid only when nothing has been loaded yet.
                    if (productList.size == 0) {
                        tv_no_data.visibility = View.VISIBLE
                        rv_products.visibility = View.GONE
                    }
                }
                // A full refresh covers every row appended in the loop above.
                adapter.notifyDataSetChanged()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (requestCode == ADD_TO_CART_REQUEST_CODE) {
            try {
                val jsonObject = JSONObject(response)
                // Both branches show the server's text: Message on success, Error Description
                // otherwise.
                if (jsonObject.getString("Status") == "0") {
                    val message = jsonObject.getString("Message")
                    showSnack(message)
                } else {
                    val errorDetail = jsonObject.getString("Error Description")
                    showSnack(errorDetail)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun onErrorHandler(err: Throwable) {
        // A failed request takes back the loading row the same way a missing connection does, then
        // tells the user.
        dropLoadingRow()
        showToast(getString(R.string.request_failed))
    }

    /**
     * Takes back the loading row of a page that could not be fetched, so scrolling asks again.
     */
    private fun dropLoadingRow() {
        // Acts only when the last entry is the null loading row, so a failed first load with an
        // empty list changes nothing; notifying at the new size points at the removed row's old
        // index.
        if (productList.isNotEmpty() && productList.last() == null) {
            productList.removeAt(productList.size - 1)
            adapter.notifyItemRemoved(productList.size)
            isLoading = false
        }
    }
}
