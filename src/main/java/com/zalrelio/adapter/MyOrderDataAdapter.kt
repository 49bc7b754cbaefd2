/*
 * Lists a member's orders. Each bind clears the recycled row, fills the labelled fields and sets a
 * new click listener that captures that order's ID. The address is joined from its non-blank
 * parts. The status comes from four flag strings checked in a fixed order of priority.
 */
package com.zalrelio.adapter

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalrelio.R
import com.zalrelio.activity.MyOrderDetailActivity
import com.zalrelio.pojo.OrderDataPojo
import kotlinx.android.synthetic.main.item_my_order_data.view.*

/**
 * One row per order; a tap opens MyOrderDetailActivity with the order's ID, which
 * getCustomerOrderDetailReport takes as OrderId.
 */
class MyOrderDataAdapter(private val orderList: List<OrderDataPojo>, private val ctx: Activity) :
        RecyclerView.Adapter<MyOrderDataAdapter.ViewHolder>() {

    override fun getItemCount(): Int = orderList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_my_order_data, parent, false)
    )

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun clear() {
            itemView.tv_order_id.text = ""
            itemView.tv_order_date.text = ""
            itemView.tv_order_amount.text = ""
            itemView.tv_order_name.text = ""
            itemView.tv_order_address.text = ""
            itemView.tv_order_status.text = ""
        }

        fun onBind(position: Int) {
            val order = orderList[position]
            inflateData(order)
            // The listener is set again on each bind and replaces the old one, so a recycled row
            // opens the order it now shows.
            setItemClickListener(order.ID)
        }

        private fun setItemClickListener(id: String) {
            itemView.ll_order_item.setOnClickListener {
                // Passed under the extra key ID.
                ctx.startActivity(Intent(ctx, MyOrderDetailActivity::class.java).putExtra("ID", id))
            }
        }

        private fun inflateData(order: OrderDataPojo) {
            itemView.tv_order_id.text = "Order Id : " + order.OrderID
            itemView.tv_order_date.text = "Date : " + order.AddDate
            itemView.tv_order_amount.text = "Amount : " + itemView.context.getString(R.string.rupee) + " " +
                    order.NetAmount
            itemView.tv_order_name.text = "Name : " + order.FirstName
            // For example, Address A, a blank CityName, StateName S and PinCode P give "Address :
            // A, S, P"; when all four are blank, only the label is left.
            itemView.tv_order_address.text = "Address : " + listOf(order.Address, order.CityName, order.StateName,
                    order.PinCode).filter { it.isNotBlank() }.joinToString(", ")
            itemView.tv_order_status.text = "Status : " + orderStatus(order)
        }

        // The furthest step the order's flags show
        private fun orderStatus(order: OrderDataPojo): String = when {
            // The first matching flag wins, so an order with both IsReject and IsDeliver set shows
            // Rejected. With no flag set, it shows Pending.
            isSet(order.IsReject) -> "Rejected"
            isSet(order.IsDeliver) -> "Delivered"
            isSet(order.IsShipped) -> "Shipped"
            isSet(order.IsApprove) -> "Approved"
            else -> "Pending"
        }

        // After trimming, true, 1, yes or y in any case count as set. So " TRUE " is set, while 0,
        // false and an empty string are not.
        private fun isSet(flag: String): Boolean {
            val value = flag.trim()
            return value.equals("true", true) || value == "1" || value.equals("yes", true) ||
                    value.equals("y", true)
        }
    }
}
