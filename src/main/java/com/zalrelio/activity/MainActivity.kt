/*
 * The home screen: a list of product categories loaded from the backend, plus buttons that open
 * other screens. onCreate builds the adapter on categoryList and wires the buttons, then
 * getCategory sends the request through BaseActivity.execute. onResponseHandler refills
 * categoryList in place under CATEGORY_REQUEST_CODE. This activity is the only click listener for
 * both the buttons and the category rows. CategoryAdapter casts the row's context to
 * View.OnClickListener and tags the row with its position, and onClick reads that position back to
 * open SubCategoryActivity.
 */
package com.zalrelio.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.zalrelio.R
import com.zalrelio.adapter.CategoryAdapter
import com.zalrelio.pojo.SubcategoryPojo
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONException
import org.json.JSONObject

class MainActivity : BaseActivity(), View.OnClickListener {
    /**
     * Keeps the category reply apart from other codes that reach onResponseHandler, such as
     * GET_BALANCE_REQUEST_CODE.
     */
    private val CATEGORY_REQUEST_CODE = 1001
    /**
     * The adapter reads this same object, so it is cleared and refilled in place, never replaced.
     */
    var categoryList = ArrayList<SubcategoryPojo>()
    lateinit var adapter: CategoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setHeader(getString(R.string.app_name))
        // Must run before getCategory, which calls showProgress on the lateinit bar.
        setupProgressBar(progressbar)
        initialize()
        setListener()
        getCategory()
    }

    private fun initialize() {
        // The adapter gets this activity so row images load through setImagedata, which ties those
        // loads to this activity's disposables.
        adapter = CategoryAdapter(categoryList, this)
        rv_category.layoutManager = LinearLayoutManager(this)
        rv_category.itemAnimator = DefaultItemAnimator()
        rv_category.adapter = adapter
    }

    private fun setListener() {
        btn_mlm.setOnClickListener(this)
        btn_profile.setOnClickListener(this)
        btn_my_orders.setOnClickListener(this)
        btn_cart.setOnClickListener(this)
        btn_add_money.setOnClickListener(this)
        btn_share_earn.setOnClickListener(this)
        btn_support.setOnClickListener(this)
        btn_search.setOnClickListener(this)
        btn_fund_transfer.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view has a null id, so no branch matches and nothing happens.
        when (v?.id) {
            R.id.btn_mlm -> startActivity(Intent(this, MLMActivity::class.java))
            R.id.btn_profile -> startActivity(Intent(this, ProfileActivity::class.java))
            R.id.btn_my_orders -> startActivity(Intent(this, MyOrdersActivity::class.java))
            R.id.btn_cart -> startActivity(Intent(this, CartActivity::class.java))
            R.id.btn_add_money -> startActivity(Intent(this, AddMoneyActivity::class.java))
            R.id.btn_share_earn -> startActivity(Intent(this, ShareEarnActivity::class.java))
            R.id.btn_support -> startActivity(Intent(this, SupportActivity::class.java))
            R.id.btn_search -> startActivity(Intent(this, SearchProductActivity::class.java))
            R.id.btn_fund_transfer -> startActivity(Intent(this, FundTransferActivity::class.java))
            R.id.ll_category -> {
                // CategoryAdapter keeps the row position under the R.string.category tag
                val position = v.getTag(R.string.category) as Int
                val intent = Intent(this, SubCategoryActivity::class.java)
                intent.putExtra("Category", categoryList[position].id)
                intent.putExtra("CategoryName", categoryList[position].name)
                startActivity(intent)
            }
        }
    }

    private fun getCategory() {
        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jMain = JSONObject()
            try {
                // Only the method name is sent; this request carries no credentials.
                jMain.put("MethodName", "getCategory")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            execute(jMain.toString(), CATEGORY_REQUEST_CODE)
        }
    }

    override fun onResponseHandler(response: String, requestCode: Int) {
        if (requestCode == CATEGORY_REQUEST_CODE) {
            try {
                // Cleared first, so an error reply shows an empty list rather than the previous
                // categories.
                categoryList.clear()
                val jsonObject = JSONObject(response)
                if (jsonObject.getString("Status").equals("0")) {
                    // The array key here is Data, with a capital letter, unlike data in the pin
                    // list reply.
                    val jsonArray = jsonObject.getJSONArray("Data")
                    for (i in 0 until jsonArray.length()) {
                        val jData = jsonArray.getJSONObject(i)
                        val id = jData.getString("id")
                        val categoryName = jData.getString("CategoryName")
                        // optString turns a missing photo into an empty string. id and
                        // CategoryName are required, and a missing one throws out of the loop into
                        // the catch.
                        val categoryPhoto = jData.optString("CategoryPhoto")
                        categoryList.add(SubcategoryPojo(id, categoryName, categoryPhoto))
                    }
                } else {
                    showToast(jsonObject.optString("Error Description"))
                }
                // Reached on both status branches, so the list redraws after an error reply as
                // well.
                adapter.notifyDataSetChanged()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onErrorHandler(err: Throwable) {
        // Only printed here; BaseActivity has already hidden the progress bar.
        println(err)
    }

    private fun showValidationMessage(errorCode: Int) {
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            showToast(getString(R.string.internet_failure))
        }
    }
}
