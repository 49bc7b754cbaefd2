/*
 * Binds category rows for MainActivity from a list the activity owns and refills. Each bind clears
 * the recycled row, sets the name, starts the image load through the activity's setImagedata, and
 * registers the row's context as its click listener with the position as a tag.
 */
package com.zalrelio.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalrelio.R
import com.zalrelio.activity.BaseActivity
import com.zalrelio.pojo.SubcategoryPojo
import com.zalrelio.util.AppConstant
import kotlinx.android.synthetic.main.item_category.view.*

class CategoryAdapter(private val categoryList: List<SubcategoryPojo>, private val ctx: BaseActivity) :
        RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    // Reads the list's size at call time, so the owner must call notifyDataSetChanged after
    // changing it.
    override fun getItemCount(): Int = categoryList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Clearing first keeps a recycled row from showing the previous category's image while the
        // new one loads.
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
    )

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun clear() {
            itemView.iv_category.setImageDrawable(null)
            itemView.tv_category_name.text = ""
        }

        fun onBind(position: Int) {
            val category = categoryList[position]
            itemView.tv_category_name.text = category.name
            // The photo is appended to AppConstant.BASE_CAT_IMAGE_URL; an empty photo requests the
            // base URL itself.
            ctx.setImagedata(AppConstant.BASE_CAT_IMAGE_URL + category.photo, itemView.iv_category)
            setItemClickListener(position)
        }

        // The hosting activity handles the tap; the row position is kept under R.string.category
        private fun setItemClickListener(position: Int) {
            // The row's context must implement View.OnClickListener, or this cast throws at bind
            // time.
            itemView.ll_category.setOnClickListener(itemView.context as View.OnClickListener)
            itemView.ll_category.setTag(R.string.category, position)
        }
    }
}
