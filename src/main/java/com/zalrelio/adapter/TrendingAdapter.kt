/*
 * Shows service entries as clickable cards, each with a name and an image, in a RecyclerView.
 * Every bind first empties the recycled holder and then fills it from serviceList at that
 * position. Clicks are handled by the hosting context, which must implement View.OnClickListener.
 * Each card carries the entry's name as a tag so the listener can tell the cards apart.
 * addServiceToList appends entries and redraws the whole list.
 */
package com.zalrelio.adapter

import android.app.Activity
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.zalrelio.R
import com.zalrelio.pojo.ServicePojo

class TrendingAdapter(
    private val serviceList: MutableList<ServicePojo>,
    ctx: Activity
) : RecyclerView.Adapter<TrendingAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return serviceList.size
    }

    override fun onBindViewHolder(holder: TrendingAdapter.ViewHolder, position: Int) {
        // Emptying the views before binding keeps a recycled card from briefly showing its
        // previous entry.
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrendingAdapter.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_trending_offer, parent, false)
        return ViewHolder(
            view
        )
    }


    internal fun addServiceToList(serviceList: List<ServicePojo>) {
        this.serviceList.addAll(serviceList)
        notifyDataSetChanged()
    }


    inner class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun clear() {
            itemView.findViewById<ImageView>(R.id.service_icon).setImageDrawable(null)
            itemView.findViewById<TextView>(R.id.service_name).setText("")
        }


        fun onBind(position: Int) {
            // Destructuring gives the name as the first component and the image resource id, an
            // Int, as the second.
            val (name, image) = serviceList.get(position)
            inflateData(
                name,
                image
            )
            setItemClickListener(name)
        }

        private fun setItemClickListener(name: String) {
            itemView.findViewById<CardView>(R.id.trending_item)
                .setOnClickListener(itemView.context as View.OnClickListener)
            // The name is stored under the key R.string.category, so the shared listener can read
            // which card was tapped.
            itemView.findViewById<CardView>(R.id.trending_item).setTag(R.string.category, name)

        }

        private fun inflateData(name: String, image: Int) {
            itemView.findViewById<TextView>(R.id.service_name).setText(name)
            // The image is set from a drawable resource id, not from a bitmap or a URL.
            itemView.findViewById<ImageView>(R.id.product_icon).setImageResource(image)
        }
    }

}
