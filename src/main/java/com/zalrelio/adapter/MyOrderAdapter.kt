/*
 * Shows an order's line items in a read-only list with no click handling. Each bind blanks the
 * recycled row, then writes the product name, quantity, amount, three tax amounts and the net
 * amount, each after a fixed label. Both amounts also carry the R.string.rupee text.
 */
package com.zalrelio.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalrelio.R
import com.zalrelio.pojo.OrderPojo
import kotlinx.android.synthetic.main.item_my_order.view.*

/**
 * The line items of one order.
 */
class MyOrderAdapter(private val orderList: List<OrderPojo>, ctx: Activity) :
        RecyclerView.Adapter<MyOrderAdapter.ViewHolder>() {

    override fun getItemCount(): Int = orderList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_my_order, parent, false)
    )

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        // Blanks all seven fields so no value from the row's previous item survives the bind.
        fun clear() {
            itemView.tv_item_name.text = ""
            itemView.tv_item_qty.text = ""
            itemView.tv_item_amount.text = ""
            itemView.tv_item_cgst.text = ""
            itemView.tv_item_sgst.text = ""
            itemView.tv_item_igst.text = ""
            itemView.tv_item_net_amount.text = ""
        }

        fun onBind(position: Int) {
            val item = orderList[position]
            inflateData(item)
        }

        private fun inflateData(item: OrderPojo) {
            // The symbol is fetched once per bind and used for both amounts.
            val rupee = itemView.context.getString(R.string.rupee)
            itemView.tv_item_name.text = item.ProductName
            // For example, a ProductQty of 2 shows as "Qty : 2", and an Amount of 150 shows as
            // "Amount : " followed by the rupee text, a space and 150.
            itemView.tv_item_qty.text = "Qty : " + item.ProductQty
            itemView.tv_item_amount.text = "Amount : " + rupee + " " + item.Amount
            itemView.tv_item_cgst.text = "CGST : " + item.CGST_PerAmt
            itemView.tv_item_sgst.text = "SGST : " + item.SGST_PerAmt
            itemView.tv_item_igst.text = "IGST : " + item.IGST_PerAmt
            itemView.tv_item_net_amount.text = "Net Amount : " + rupee + " " + item.NetAmount
        }
    }
}
