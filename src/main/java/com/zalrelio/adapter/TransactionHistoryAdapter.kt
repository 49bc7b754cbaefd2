/*
 * Binds a list of transaction records to a RecyclerView and can show a loading footer after them.
 * Records come in through add or addAll, which announce one insertion per item, or through
 * addServiceToList, which appends and refreshes everything. addLoading appends an empty
 * placeholder and sets isLoaderVisible, so getItemViewType reports the last position as the
 * loading type and onCreateViewHolder builds a FooterHolder for it. removeLoading drops the last
 * item again. Normal rows are filled by the inner ViewHolder, which reads the shared list and
 * picks its labels from method.
 */
package com.zalrelio.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.zalrelio.R
import com.zalrelio.pojo.TransactionPojo

/**
 * method decides how each row is labelled: the exact string "getrechargesummarry" gives operator
 * and status labels, and any other value gives transaction type and balance labels.
 */
class TransactionHistoryAdapter(
    private val transactionList: MutableList<TransactionPojo>,
    private val method: String
) :

    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Stays true from addLoading until removeLoading; while it is true the last position is always
     * drawn as the footer, so the two calls must be paired.
     */
    private var isLoaderVisible: Boolean = false
    /**
     * Both constants are set in the init block at the end of the class, loading to 0 and normal to
     * 1.
     */
    private val VIEW_TYPE_LOADING: Int
    private val VIEW_TYPE_NORMAL: Int

    override fun getItemCount(): Int {
        return transactionList.size
    }

    fun add(response: TransactionPojo) {
        transactionList.add(response)
        // The new item's index is the old size, so a list of 3 reports an insertion at index 3.
        notifyItemInserted(transactionList.size - 1)
    }

    /**
     * Each item is added and announced separately, so N items produce N insertion events.
     */
    fun addAll(postItems: List<TransactionPojo>) {
        for (response in postItems) {
            add(response)
        }
    }

    private fun remove(postItems: TransactionPojo) {
        // indexOf matches by equals and finds the first equal item; -1 means it is absent, and
        // then nothing changes.
        val position = transactionList.indexOf(postItems)
        if (position > -1) {
            transactionList.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun addLoading() {
        isLoaderVisible = true
        // An empty placeholder item stands for the loading footer
        add(
            TransactionPojo(
                "",
                "",
                "", "", "",
                ""
            )
        )
    }

    fun removeLoading() {
        isLoaderVisible = false
        // Removes whatever item is last, so the placeholder has to still be last when this is
        // called, and the list must not be empty.
        val position = transactionList.size - 1
        val item = getItem(position)
        if (item != null) {
            transactionList.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // Removes from the front one item at a time, with one removal event each, until the count
        // reaches zero.
        while (getItemCount() > 0) {
            remove(getItem(0))
        }
    }


    fun getItem(position: Int): TransactionPojo {
        return transactionList[position]
    }

    override fun getItemViewType(position: Int): Int {
        // With the loader on and 5 items, position 4 is the loading type and positions 0 to 3 are
        // normal.
        return if (isLoaderVisible) {
            if (position == transactionList.size - 1) VIEW_TYPE_LOADING else VIEW_TYPE_NORMAL
        } else VIEW_TYPE_NORMAL
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            // Emptying the fields first stops a recycled view from keeping text from its previous
            // record.
            holder.clear()
           holder.onBind(position)
        } else if (holder is FooterHolder) {
            showLoadingView(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than normal gets the loading layout.
        return if (viewType == VIEW_TYPE_NORMAL) {
            val view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaction_history, parent, false)
            ViewHolder(view)
        } else {
            val view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false)
            FooterHolder(view)
        }
    }


    internal fun addServiceToList(transactionList: List<TransactionPojo>) {
        this.transactionList.addAll(transactionList)
        // Unlike add, this redraws the whole list rather than announcing single insertions.
        notifyDataSetChanged()
    }

    private fun showLoadingView(
        viewHolder: FooterHolder,
        position: Int
    ) {

    }

    /**
     * An inner class, so it can read the adapter's transactionList and method directly.
     */
    inner class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun  clear() {
            itemView.findViewById<TextView>(R.id.tv_time).setText("")
            itemView.findViewById<TextView>(R.id.tv_amount).setText("")
            itemView.findViewById<TextView>(R.id.tv_narration).setText("")
            itemView.findViewById<TextView>(R.id.tv_type).setText("")
            itemView.findViewById<TextView>(R.id.tv_balance).setText("")

        }


        fun onBind(position: Int) {
            // The record's fields are passed in the parameter order of inflateData: amount,
            // dateTime, narration, transactionType, balance.
            inflateData(
                transactionList[position].amount,
                transactionList[position].dateTime,
                transactionList[position].narration,
                transactionList[position].transactionType,
                transactionList[position].balance

            )

        }

        private fun inflateData(
            amount: String,
            time: String,
            narration: String,
            type: String,
            balance: String
        ) {
            // The amount is shown after the rupee string resource and a space.
            itemView.findViewById<TextView>(R.id.tv_amount).setText(itemView.context.getString(R.string.rupee)+" "+amount)
            itemView.findViewById<TextView>(R.id.tv_time).setText(time)
            itemView.findViewById<TextView>(R.id.tv_narration).setText(narration)
            if(method.equals("getrechargesummarry")) {
                itemView.findViewById<TextView>(R.id.tv_type).setText("Operator : "+ type)
                itemView.findViewById<TextView>(R.id.tv_balance).setText("Status : "+ balance)
            }else{
                itemView.findViewById<TextView>(R.id.tv_type).setText("Transaction Type : "+ type)
                itemView.findViewById<TextView>(R.id.tv_balance).setText("Balance : "+ balance)
            }
        }
    }


    inner class FooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var progressBar: ProgressBar

        init {
            // The ProgressBar is looked up once, when the holder is built.
            this.progressBar = itemView.findViewById(R.id.progressBar)
        }
    }


    init {
        this.VIEW_TYPE_LOADING = 0
        this.VIEW_TYPE_NORMAL = 1
    }
}
