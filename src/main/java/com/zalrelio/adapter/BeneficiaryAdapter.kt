/*
 * Shows a fixed list of beneficiaries in a RecyclerView, one row per entry. onCreateViewHolder
 * inflates the row layout, and onBindViewHolder blanks the row and then fills it from the entry at
 * that position. Transfer and delete clicks go to the row's Context, which must implement
 * View.OnClickListener.
 */
package com.zalrelio.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalrelio.R
import com.zalrelio.pojo.BeneficiaryPojo
import kotlinx.android.synthetic.main.item_beneficiary.view.*

/**
 * Beneficiary List
 */
class BeneficiaryAdapter(private val list: List<BeneficiaryPojo>) :
        RecyclerView.Adapter<BeneficiaryAdapter.ViewHolder>() {

    // The row count follows the list given to the constructor; the adapter never changes that
    // list, so it never calls a notify method.
    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // All four texts are blanked first, so a recycled row never shows text left from the entry
        // it held before.
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            ViewHolder = ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_beneficiary, parent, false))

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun clear() {
            itemView.tv_name.text = ""
            itemView.tv_account.text = ""
            itemView.tv_ifsc.text = ""
            itemView.tv_success_time.text = ""
        }

        fun onBind(position: Int) {
            inflateData(list[position].name,
                    list[position].account,
                    list[position].ifsc,
                    list[position].last_success_date)
            setItemClickListener(position)
        }

        // The hosting activity handles transfer and delete clicks; the row position is kept in the tag
        private fun setItemClickListener(position: Int) {
            // The cast throws ClassCastException when the context that inflated the row does not
            // implement View.OnClickListener.
            itemView.tv_transfer.setOnClickListener(itemView.context as View.OnClickListener)
            // Both views store the position under the same key, R.string.transfer_position, so one
            // handler can read it from either view.
            itemView.tv_transfer.setTag(R.string.transfer_position, position)
            itemView.iv_delete.setOnClickListener(itemView.context as View.OnClickListener)
            itemView.iv_delete.setTag(R.string.transfer_position, position)
        }

        private fun inflateData(name: String, account: String, ifsc: String, successTime: String) {
            itemView.tv_name.text = name
            // Each value gets a label, so account "1234" shows as "A/c: 1234".
            itemView.tv_account.text = "A/c: ".plus(account)
            itemView.tv_ifsc.text = "IFSC: ".plus(ifsc)
            itemView.tv_success_time.text = "Success on ".plus(successTime)
        }

    }

}
