/*
 * Lists pins as checkable rows. Each row's check box writes straight into its pin's isChecked, so
 * the selection lives in the pojos and getSelectedPin just reads it back. Every bind resets the
 * row and unhooks the old listener, then restores the box from the pin, and only after that hooks
 * listeners for the new pin.
 */
package com.zalrelio.adapter

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalrelio.R
import com.zalrelio.pojo.PinTransferPojo
import kotlinx.android.synthetic.main.item_pin_transfer.view.*

/**
 * One row per pin with a check box bound to the pin's isChecked. The list is the caller's own, so
 * clear() empties the caller's list too.
 */
class PinTransferAdapter(private val pinList: MutableList<PinTransferPojo>) :
        RecyclerView.Adapter<PinTransferAdapter.ViewHolder>() {

    override fun getItemCount(): Int = pinList.size

    // Reset before binding because rows are recycled between pins.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_pin_transfer, parent, false)
    )

    /**
     * The pins whose check box is ticked, in list order.
     */
    fun getSelectedPin(): List<PinTransferPojo> {
        // Returns a new list of the same pin objects, so changing a returned pin changes the row
        // it came from.
        val selected = ArrayList<PinTransferPojo>()
        for (pin in pinList) {
            if (pin.isChecked) {
                selected.add(pin)
            }
        }
        return selected
    }

    fun clear() {
        // The whole list is gone, so every row is announced as changed at once.
        pinList.clear()
        notifyDataSetChanged()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun clear() {
            // Detach the listener first so resetting the box does not touch the previous pin
            itemView.cb_pin.setOnCheckedChangeListener(null)
            itemView.cb_pin.isChecked = false
            itemView.tv_pin_number.text = ""
            itemView.tv_pin_serial.text = ""
            itemView.tv_pin_package.text = ""
            itemView.tv_pin_member.text = ""
            itemView.tv_pin_status.text = ""
        }

        fun onBind(position: Int) {
            val pin = pinList[position]
            // Filling the data before hooking the listener keeps the restored check state from
            // being written back to the pin.
            inflateData(pin)
            setItemClickListener(pin)
        }

        private fun setItemClickListener(pin: PinTransferPojo) {
            // Captures this pin object, not a position, so the box keeps updating it until the row
            // is bound again.
            itemView.cb_pin.setOnCheckedChangeListener { _, isChecked -> pin.isChecked = isChecked }
            // A tap anywhere on the row toggles the box, which runs the listener above.
            itemView.ll_pin_item.setOnClickListener { itemView.cb_pin.toggle() }
        }

        private fun inflateData(pin: PinTransferPojo) {
            itemView.cb_pin.isChecked = pin.isChecked
            itemView.tv_pin_number.text = "Pin No : " + pin.pinNumber
            itemView.tv_pin_serial.text = "Serial No : " + pin.serialNumber
            itemView.tv_pin_package.text = "Package : " + pin.packageName
            // The member line hides only when both parts are empty; an ID with an empty name still
            // shows, with a trailing space.
            if (TextUtils.isEmpty(pin.forMemberID) && TextUtils.isEmpty(pin.forMemberName)) {
                itemView.tv_pin_member.visibility = View.GONE
            } else {
                itemView.tv_pin_member.visibility = View.VISIBLE
                itemView.tv_pin_member.text = "For Member : " + pin.forMemberID + " " + pin.forMemberName
            }
            itemView.tv_pin_status.text = "Status : " + pin.pinStatus
        }
    }
}
