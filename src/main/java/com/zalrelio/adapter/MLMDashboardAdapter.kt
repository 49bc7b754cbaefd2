/*
 * Binds the member dashboard tiles. Each item is split into a name and a value. Each bind clears
 * the recycled tile, fills it, hides the value line when the value is empty, and registers ctx as
 * the click listener.
 */
package com.zalrelio.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalrelio.R
import com.zalrelio.pojo.MLMDashboard
import kotlinx.android.synthetic.main.item_mlm_dashboard.view.*

/**
 * Member panel tiles. The tile's title goes under the R.string.service tag, and MLMActivity.onClick
 * routes on it.
 */
class MLMDashboardAdapter(private val list: List<MLMDashboard>, private val ctx: Activity) :
        RecyclerView.Adapter<MLMDashboardAdapter.ViewHolder>() {

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_mlm_dashboard, parent, false)
    )

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun clear() {
            itemView.tv_dashboard_name.text = ""
            itemView.tv_dashboard_value.text = ""
        }

        fun onBind(position: Int) {
            // Destructuring calls component1 and component2, so their order in MLMDashboard
            // decides which becomes the name and which the value.
            val (name, value) = list[position]
            inflateData(name, value)
            setItemClickListener(name)
        }

        private fun setItemClickListener(name: String) {
            // ctx must implement View.OnClickListener, or this cast throws at bind time.
            itemView.rl_my_team.setOnClickListener(ctx as View.OnClickListener)
            itemView.rl_my_team.setTag(R.string.service, name)
        }

        private fun inflateData(name: String, value: String) {
            itemView.tv_dashboard_name.text = name
            // A tile with an empty value (Tree View) is a plain link
            if (TextUtils.isEmpty(value)) {
                itemView.tv_dashboard_value.visibility = View.GONE
            } else {
                // Set back to VISIBLE explicitly, because a recycled tile may have been hidden by
                // an empty-value tile before.
                itemView.tv_dashboard_value.visibility = View.VISIBLE
                itemView.tv_dashboard_value.text = value
            }
        }
    }
}
