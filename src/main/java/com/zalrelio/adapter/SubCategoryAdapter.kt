/*
 * Lists sub-categories with their name and picture; a tap starts ProductListActivity with the
 * sub-category's id in the "Category" extra. Each bind clears the row, fills it and attaches a
 * listener that holds that row's id.
 */
package com.zalrelio.adapter

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalrelio.R
import com.zalrelio.activity.BaseActivity
import com.zalrelio.activity.ProductListActivity
import com.zalrelio.pojo.SubcategoryPojo
import com.zalrelio.util.AppConstant
import kotlinx.android.synthetic.main.item_sub_category.view.*

/**
 * Sub-category rows; a tap opens the product grid of that sub-category.
 */
class SubCategoryAdapter(private val list: List<SubcategoryPojo>) :
        RecyclerView.Adapter<SubCategoryAdapter.ViewHolder>() {

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_sub_category, parent, false)
    )

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun clear() {
            // Clears the picture so a recycled row does not keep the previous image.
            itemView.iv_sub_category.setImageDrawable(null)
            itemView.tv_sub_category_name.text = ""
        }

        fun onBind(position: Int) {
            // Destructuring takes SubcategoryPojo's first three properties in declared order, so
            // that order must stay id, name, photo.
            val (id, name, photo) = list[position]
            inflateData(name, photo)
            setItemClickListener(id)
        }

        private fun setItemClickListener(id: String) {
            // The lambda holds the id, so the intent always carries the id of the row's current
            // item.
            itemView.ll_sub_category.setOnClickListener {
                val context = itemView.context
                context.startActivity(Intent(context, ProductListActivity::class.java).putExtra("Category", id))
            }
        }

        // The row's context must be a BaseActivity or the cast throws; the URL is the category
        // image base plus the photo name.
        private fun inflateData(name: String, photo: String) {
            itemView.tv_sub_category_name.text = name
            (itemView.context as BaseActivity).setImagedata(AppConstant.BASE_CAT_IMAGE_URL + photo, itemView.iv_sub_category)
        }
    }
}
