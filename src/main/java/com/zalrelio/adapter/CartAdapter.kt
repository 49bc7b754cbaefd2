/*
 * Lists cart products in a RecyclerView, showing the name, net amount, tax lines, total, image and
 * a quantity spinner. onBind reads the CartPojo at the position and passes its fields to
 * inflateData. inflateData fills the texts, has CartActivity load the image from
 * AppConstant.BASE_PRODUCT_IMAGE_URL plus the image name, and builds the spinner. Remove clicks go
 * to the Context as a View.OnClickListener, and a changed quantity goes to ctx.changeQuantity with
 * the product id. Spinner entries read "Qty. n", and the prefix is stripped before any comparison
 * or call.
 */
package com.zalrelio.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter

import com.zalrelio.R
import com.zalrelio.activity.CartActivity
import com.zalrelio.pojo.CartPojo
import com.zalrelio.util.AppConstant
import kotlinx.android.synthetic.main.item_cart_product.view.*

class CartAdapter(private val serviceList: List<CartPojo>, private val ctx: CartActivity) :
        RecyclerView.Adapter<CartAdapter.ViewHolder>() {

    override fun getItemCount(): Int = serviceList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_cart_product, parent, false)
    )

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // This is set to true only when the spinner reports the quantity that is already stored,
        // and it is not reset anywhere in this adapter.
        var check: Boolean = false

        fun clear() {
            itemView.product_image.setImageDrawable(null)
            itemView.tv_product_name.text = ""
            // The tax and total texts are not blanked here; inflateData overwrites them on every
            // bind.
            itemView.tv_offer_price.text = ""
        }

        fun onBind(position: Int) {
            val productId = serviceList[position].productId
            val productName = serviceList[position].productName
            val netAmount = serviceList[position].netAmount
            val totalAmount = serviceList[position].totalAmount
            // The quantity is stored as a string, so toInt throws NumberFormatException if it is
            // not numeric.
            inflateData(productName, serviceList[position].image, netAmount, serviceList[position].quantity.toInt(), position,
                    productId, netAmount, serviceList[position].CGSTAmount, serviceList[position].SGSTAmount,
                    serviceList[position].IGSTAmount, totalAmount)
        }

        private fun setItemClickListener(position: Int, itemId: String, qty: String) {
            itemView.tv_remove.setOnClickListener(itemView.context as View.OnClickListener)
            // The key R.string.service holds the row position for the click handler.
            itemView.tv_remove.setTag(R.string.service, position)
            itemView.spinner_qty.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, itemPosition: Int, id: Long) {
                    // The spinner item text looks like "Qty. 3", and stripping the prefix leaves
                    // "3".
                    val itemQty = parent.getItemAtPosition(itemPosition).toString()

                    // Only a changed quantity is sent to the cart
                    if (!qty.equals(itemQty.replace("Qty. ", ""))) {
                        // Example: stored qty "2" and the user picks "Qty. 3", so
                        // changeQuantity("3", itemId) runs. Picking "Qty. 2" sends nothing and
                        // sets check instead.
                        ctx.changeQuantity(itemQty.replace("Qty. ", ""), itemId)
                    } else {
                        check = true
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }

        private fun inflateData(
                productName: String,
                image: String,
                offerPrice: String,
                qty: Int,
                position: Int,
                productId: String,
                netAmount: String,
                CGSTAmount: String,
                SGSTAmount: String,
                IGSTAmount: String,
                totalAmount: String
        ) {
            // The list is built fresh on each bind, so an extra entry added for one row never
            // carries over to another.
            val qtyList = arrayListOf("Qty. 1", "Qty. 2", "Qty. 3", "Qty. 4", "Qty. 5")
            itemView.tv_product_name.text = productName
            // The rupee sign comes from string resources and sits between the label and the
            // amount.
            itemView.tv_offer_price.text = "Net Amount " + itemView.context.getString(R.string.rupee) + "${netAmount}"
            ctx.setImagedata(AppConstant.BASE_PRODUCT_IMAGE_URL + image, itemView.product_image)
            itemView.tv_cgst.text = "CGST : " + CGSTAmount
            itemView.tv_sgst.text = "SGST : " + SGSTAmount
            itemView.tv_igst.text = "IGST : " + IGSTAmount
            itemView.tv_total_amount.text = "Total Amount : " + totalAmount

            // Quantities above the fixed choices get their own entry
            if (qty > 5) {
                // Example: qty 8 gives the choices 1 to 5 plus "Qty. 8" at index 5.
                qtyList.add("Qty. " + qty)
            }

            // The listener receives qty as a string so it can be compared with the stripped
            // spinner text. It is set before the selection, so a selection reported at once
            // reaches this row's listener, not the one of the row's previous binding.
            setItemClickListener(position, productId, qty.toString())
            val qtyAdapter = ArrayAdapter<String>(itemView.context, android.R.layout.simple_spinner_item, qtyList)
            qtyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // Each bind gets a new adapter, so the spinner always shows this row's choices.
            itemView.spinner_qty.setAdapter(qtyAdapter)
            if (qty > 5) {
                // With qty above 5, the last index is the added entry, for example 5 for qty 8.
                // Otherwise, qty 3 selects index 2, "Qty. 3". The spinner usually reports this
                // first selection, and because it matches qty, binding sends no quantity change.
                itemView.spinner_qty.setSelection(qtyList.size - 1)
            } else {
                itemView.spinner_qty.setSelection(qty - 1)
            }
        }
    }
}
