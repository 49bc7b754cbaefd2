/*
 * Lists the subcategories of the category id given in the intent. initialize binds a RecyclerView
 * to SubCategoryAdapter over list, then getSubCategories sends a getSubCategory request through
 * the inherited execute with SUB_CATEGORY_REQUEST_CODE. onResponseHandler fills list in place and
 * notifies the adapter.
 */
package com.zalrelio.activity

import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.zalrelio.R
import com.zalrelio.adapter.SubCategoryAdapter
import com.zalrelio.pojo.SubcategoryPojo
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector

import kotlinx.android.synthetic.main.activity_product_list.*

import org.json.JSONException
import org.json.JSONObject

class SubCategoryActivity : BaseActivity() {
    lateinit var adapter: SubCategoryAdapter
    /**
     * The adapter receives this exact list, so it is only cleared and refilled, never reassigned.
     */
    var list = ArrayList<SubcategoryPojo>()
    private var SUB_CATEGORY_REQUEST_CODE = 1001
    private var cat = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_list)
        setupProgressBar(progressbar)
        initialize()
    }

    private fun initialize() {
        // Category is sent as CategoryId; CategoryName is used only for the header.
        cat = intent.getStringExtra("Category")
        val catName = intent.getStringExtra("CategoryName")

        setHeader(catName)
        adapter = SubCategoryAdapter(list)
        val mLayoutManager = LinearLayoutManager(this)
        rv_products.layoutManager = mLayoutManager
        rv_products.itemAnimator = DefaultItemAnimator()
        rv_products.adapter = adapter
        getSubCategories()
    }

    private fun getSubCategories() {
        val isInternetPresent: Boolean = ConnectionDetector.isConnected(this)
        val mobile: String = getFromPrefs(AppConstant.MOBILE)
        if (isInternetPresent) {

            showProgress()
            val jMain = JSONObject()
            try {
                jMain.put("MethodName", "getSubCategory")
                jMain.put("CategoryId", cat)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // The reply arrives in onResponseHandler tagged with SUB_CATEGORY_REQUEST_CODE.
            execute(jMain.toString(), SUB_CATEGORY_REQUEST_CODE)
        } else {
            showToast(getString(R.string.internet_failure))
        }
    }

    override fun onResponseHandler(response: String, requestCode: Int) {

        when (requestCode) {

            SUB_CATEGORY_REQUEST_CODE -> try {
                // Clearing first stops a repeated response from appending duplicates. It also
                // means a failed response leaves the list empty.
                list.clear()
                val jsonResponse = JSONObject(response)
                // Status "0" maps each Data entry's id, SubCategoryName and SubCategoryPhoto into
                // a SubcategoryPojo. Any other status shows tv_no_data instead of the list.
                if (jsonResponse.getString("Status").equals("0")) {
                    val jsonArray = jsonResponse.getJSONArray("Data")
                    // With an empty Data array the range is 0..-1, so nothing is added and an
                    // empty, visible list is shown.
                    for (i in 0..jsonArray.length() - 1) {
                        val jData = jsonArray.getJSONObject(i)
                        val id = jData.getString("id")
                        val subCategoryName = jData.getString("SubCategoryName")
                        val imageurl = jData.getString("SubCategoryPhoto")
                        val pojo = SubcategoryPojo(id, subCategoryName, imageurl)
                        list.add(pojo)
                    }

                    tv_no_data.setVisibility(View.GONE)
                    rv_products.setVisibility(View.VISIBLE)
                } else {
                    tv_no_data.setVisibility(View.VISIBLE)
                    rv_products.setVisibility(View.GONE)
                }

                adapter.notifyDataSetChanged()

            } catch (e: Exception) {
                // Items added before the exception stay in list, and the notify keeps the view in
                // step with them before the failure toast.
                e.printStackTrace()
                adapter.notifyDataSetChanged()
                onErrorHandler(e)
            }

        }
    }

    override fun onErrorHandler(err: Throwable) {
        showToast(getString(R.string.request_failed))
    }
}
