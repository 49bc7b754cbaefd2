/*
 * Shows products as grid cells and shows a null entry as a full-width loading row. getItemViewType
 * picks the holder by whether the entry is null. The span lookup set on attach gives that same
 * entry a whole grid line. Taps on a cell or on its add-to-cart button go to the BaseActivity
 * passed in, which must implement View.OnClickListener. Pictures load through that activity's
 * setImagedata.
 */
package com.zalrelio.adapter

import android.graphics.Paint
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalrelio.R
import com.zalrelio.activity.BaseActivity
import com.zalrelio.pojo.ProductPojo
import com.zalrelio.util.AppConstant
import kotlinx.android.synthetic.main.item_product.view.*

/**
 * Product grid cells. A null entry in the list stands for the loading row shown while the next
 * page is fetched; it spans the whole grid width.
 */
class ProductsAdapter(private val productList: ArrayList<ProductPojo?>, private val ctx: BaseActivity) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1

    override fun getItemCount(): Int = productList.size

    override fun getItemViewType(position: Int): Int =
            if (productList[position] == null) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager
        // The loading row takes a full grid line instead of a single cell
        if (layoutManager is GridLayoutManager) {
            // Replaces any lookup the layout manager already had; this runs only if a
            // GridLayoutManager is set when the adapter is attached.
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // With spanCount 2, a product takes 1 span and the loading row takes 2; positions
                // past the end of the list count as 1.
                override fun getSpanSize(position: Int): Int =
                        if (position < productList.size && productList[position] == null) layoutManager.spanCount else 1
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_ITEM) {
            ViewHolder(inflater.inflate(R.layout.item_product, parent, false))
        } else {
            LoadingHolder(inflater.inflate(R.layout.item_loading, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // LoadingHolder shows only a progress layout, so it is never bound.
        if (holder is ViewHolder) {
            holder.clear()
            holder.onBind(position)
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun clear() {
            // Clearing the picture matters because inflateData loads nothing when the image name
            // is empty, so a recycled cell stays blank instead of showing the previous product.
            itemView.iv_product.setImageDrawable(null)
            itemView.tv_product_name.text = ""
            itemView.tv_product_price.text = ""
            itemView.tv_product_old_price.text = ""
        }

        fun onBind(position: Int) {
            // Null entries never get this holder, but the return keeps onBind from reaching a null
            // product.
            val product = productList[position] ?: return
            inflateData(product.itemName, product.itemPrice, product.oldPrice, product.itemImage)
            // The position is fixed at bind time; the tag is rewritten on every bind of the
            // recycled view.
            setItemClickListener(position)
        }

        // ProductListActivity reads the list position from the R.string.service tag
        private fun setItemClickListener(position: Int) {
            // The cast throws ClassCastException if the activity does not implement
            // View.OnClickListener.
            itemView.ll_item.setOnClickListener(ctx as View.OnClickListener)
            itemView.ll_item.setTag(R.string.service, position)
            itemView.btn_add_to_cart.setOnClickListener(ctx as View.OnClickListener)
            itemView.btn_add_to_cart.setTag(R.string.service, position)
        }

        private fun inflateData(name: String?, price: String?, oldPrice: String?, image: String?) {
            val rupee = itemView.context.getString(R.string.rupee)
            itemView.tv_product_name.text = name ?: ""
            itemView.tv_product_price.text = rupee + " " + (price ?: "")
            if (TextUtils.isEmpty(oldPrice)) {
                itemView.tv_product_old_price.visibility = View.GONE
            } else {
                itemView.tv_product_old_price.visibility = View.VISIBLE
                itemView.tv_product_old_price.text = rupee + " " + oldPrice
                // The strike-through flag is added to the existing paint flags, so the others are
                // kept.
                itemView.tv_product_old_price.paintFlags =
                        itemView.tv_product_old_price.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
            if (!TextUtils.isEmpty(image)) {
                // The image URL is the product image base followed by the file name from the
                // product.
                ctx.setImagedata(AppConstant.BASE_PRODUCT_IMAGE_URL + image, itemView.iv_product)
            }
        }
    }

    inner class LoadingHolder(view: View) : RecyclerView.ViewHolder(view)
}
