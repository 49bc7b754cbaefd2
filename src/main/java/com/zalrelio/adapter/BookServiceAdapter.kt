/*
 * Shows services as icon-and-name rows in a RecyclerView, backed by a mutable list that the
 * adapter keeps by reference. addServiceToList appends to that list and redraws every row. Binding
 * clears the icon and the name, takes the name and image from the entry, and sends row clicks to
 * the Context with the name stored in a tag.
 */
package com.zalrelio.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalrelio.R
import com.zalrelio.pojo.ServicePojo
import kotlinx.android.synthetic.main.item_book_service.view.*

class BookServiceAdapter(private val serviceList: MutableList<ServicePojo>, ctx: Activity) :
        RecyclerView.Adapter<BookServiceAdapter.ViewHolder>() {

    override fun getItemCount(): Int = serviceList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_book_service, parent, false)
    )

    // The parameter has the same name as the field; this.serviceList is the adapter's own list,
    // and the argument is appended to it in order. Entries already shown are added again, not
    // merged.
    internal fun addServiceToList(serviceList: List<ServicePojo>) {
        this.serviceList.addAll(serviceList)
        // notifyDataSetChanged rebinds all rows, not only the appended ones.
        notifyDataSetChanged()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun clear() {
            itemView.service_icon.setImageDrawable(null)
            itemView.service_name.text = ""
        }

        fun onBind(position: Int) {
            // Destructuring takes component1 and component2 of ServicePojo as the name and the
            // drawable resource id.
            val (name, image) = serviceList[position]
            inflateData(name, image)
            setItemClickListener(name)
        }

        // The hosting activity handles the click; the service name is kept in the tag
        private fun setItemClickListener(name: String) {
            itemView.ll_list_item.setOnClickListener(itemView.context as View.OnClickListener)
            itemView.ll_list_item.setTag(R.string.service, name)
        }

        private fun inflateData(name: String, image: Int) {
            itemView.service_name.text = name
            // image is a drawable resource id, not a URL.
            itemView.service_icon.setImageResource(image)
        }

    }
}
