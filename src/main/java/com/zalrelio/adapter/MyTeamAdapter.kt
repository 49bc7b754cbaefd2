/*
 * Binds MyTeamPojo report rows into a RecyclerView and adds a progress footer while the next page
 * loads. Callers append pages with add or addAll. They call addLoading before a fetch and
 * removeLoading once it returns. The footer is a blank pojo at the end of the list, and
 * isLoaderVisible makes getItemViewType treat that last position as the footer. A normal row
 * spreads the pojo's 13 string fields over 13 text views in a fixed order, each labelled or hidden
 * by the label list chosen from method at construction. Every change edits the list passed in, so
 * the caller and the adapter share it.
 */
package com.zalrelio.adapter

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.zalrelio.R
import com.zalrelio.pojo.MyTeamPojo
import kotlinx.android.synthetic.main.item_my_team.view.*

/**
 * Report rows of MyTeamActivity plus an optional loading footer. MyTeamPojo's 13 slots mean
 * different things per report, so `method` picks the label of each slot; a slot without a label
 * is hidden.
 */
class MyTeamAdapter(
        private val teamList: MutableList<MyTeamPojo>,
        private val method: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // True only between addLoading and removeLoading or clear; while it is true, the last list
    // entry is the blank footer item rather than data.
    private var isLoaderVisible: Boolean = false
    private val VIEW_TYPE_LOADING = 0
    private val VIEW_TYPE_NORMAL = 1

    /**
     * Slot labels in MyTeamPojo order, as MyTeamActivity.onResponseHandler fills them for each
     * method. Null for an unknown method: then every non-empty slot shows without a label.
     */
    private val labels: List<String>? = when (method) {
        "GetDirectSummarry", "GetDownlineSummarry" -> listOf("Member Id", "Name", "Package", "Date of Joining",
                "Sponsor Id", "Sponsor Name", "Status")
        "GetLeftRightmemberSummarry" -> listOf("Member Id", "Name", "Mobile", "Date of Joining", "PAN Number",
                "Sponsor Name", "Status")
        "GetBinaryClosingReport" -> listOf("Left PV", "Right PV", "Matching PV", "Left Carry", "Right Carry",
                "Pair Income", "Total Income", "TDS", "Admin Charges", "Net Amount", "Generate Date", "Closing No",
                "Status")
        "GetRoyaltyBonusIncome" -> listOf("Name", "Per Day Amount", "TDS", "Admin Charges", "Net Amount", "Net Day",
                "Status", "Paid Date")
        "GetRewardIncomeReport" -> listOf("Name", "Mobile", "Level No", "Rank", "Reward Detail", "Achieve Date",
                "Pay Status")
        "GetBronjaIncomeReport" -> listOf("Name", "Mobile", "Level No", "Bonanza Id", "Bonanza Detail",
                "Achieve Date", "Achieve Status", "Status")
        "GetLevelIncomeReport" -> listOf("Name", "Mobile", "Turnover Amount", "Percentage", "Amount", "TDS",
                "Admin Charges", "Net Amount", "Level No", "Paid Date", "Status")
        "GetEwalletTransectionList" -> listOf("Date", "Narration", "Amount", "Balance")
        "GetPinWalletTransectionList" -> listOf("Date", "Narration", "Amount", "Balance")
        "GetWithdrawlRequestList" -> listOf("Name", "Amount", "Bank Name", "Account No", "IFSC Code", "Bank Branch",
                "Request Date", "Status")
        else -> null
    }

    // Counts the footer item too while it is shown, so 20 rows plus the footer give 21.
    override fun getItemCount(): Int = teamList.size

    // Appends at the end and announces only that one position, so rows already bound are not
    // rebound.
    fun add(response: MyTeamPojo) {
        teamList.add(response)
        notifyItemInserted(teamList.size - 1)
    }

    // Announces each item separately: adding 3 items to a list of 10 reports inserts at 10, 11 and
    // 12.
    fun addAll(postItems: List<MyTeamPojo>) {
        for (response in postItems) {
            add(response)
        }
    }

    // Finds the first entry equal to the argument; an item that is not in the list changes
    // nothing.
    private fun remove(postItems: MyTeamPojo) {
        val position = teamList.indexOf(postItems)
        if (position > -1) {
            teamList.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * The flag is set before the insert so the new last row is bound as the loading footer.
     */
    fun addLoading() {
        isLoaderVisible = true
        // An empty placeholder item stands for the loading footer
        add(MyTeamPojo("", "", "", "", "", "", "", "", "", "", "", "", ""))
    }

    /**
     * Drops the loading footer; does nothing when no footer is shown (e.g. after clear()).
     */
    fun removeLoading() {
        if (!isLoaderVisible) return
        isLoaderVisible = false
        // Treats the last entry as the footer, which holds as long as nothing was appended after
        // addLoading; the position check guards an empty list.
        val position = teamList.size - 1
        if (position >= 0) {
            teamList.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // Reset first so that no position is treated as the footer while rows are being removed.
        isLoaderVisible = false
        // Removes from the front with one notification per row: five rows give five removals at
        // position 0.
        while (getItemCount() > 0) {
            remove(getItem(0))
        }
    }

    // Throws IndexOutOfBoundsException for a position outside the list.
    fun getItem(position: Int): MyTeamPojo = teamList[position]

    /**
     * While the loader is shown, only the final position is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        // Example: 20 rows plus the footer make size 21, so position 20 is the loading type and
        // positions 0 to 19 are normal.
        return if (isLoaderVisible && position == teamList.size - 1) VIEW_TYPE_LOADING else VIEW_TYPE_NORMAL
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only report rows are bound; the footer's progress bar needs no data, so FooterHolder is
        // skipped.
        if (holder is ViewHolder) {
            holder.clear()
            holder.onBind(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any other view type, that is VIEW_TYPE_LOADING, gets the footer layout.
        return if (viewType == VIEW_TYPE_NORMAL) {
            ViewHolder(inflater.inflate(R.layout.item_my_team, parent, false))
        } else {
            FooterHolder(inflater.inflate(R.layout.item_loading, parent, false))
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The order must match the values list in onBind: the n-th view shows the n-th field and
         * the n-th label.
         */
        private fun slots(): List<TextView> = listOf(
                itemView.tv_slot_1, itemView.tv_slot_2, itemView.tv_slot_3, itemView.tv_slot_4,
                itemView.tv_slot_5, itemView.tv_slot_6, itemView.tv_slot_7, itemView.tv_slot_8,
                itemView.tv_slot_9, itemView.tv_slot_10, itemView.tv_slot_11, itemView.tv_slot_12,
                itemView.tv_slot_13
        )

        /**
         * Only blanks the text; inflateData sets visibility again for every slot, so a recycled
         * row keeps no stale state.
         */
        fun clear() {
            for (slot in slots()) {
                slot.text = ""
            }
        }

        fun onBind(position: Int) {
            // The field order here decides which label each field gets; for
            // GetEwalletTransectionList, memberId shows as Date and name as Narration.
            val item = teamList[position]
            val values = listOf(item.memberId, item.name, item.packageName, item.doj, item.sponsorId,
                    item.sponsorName, item.status, item.percentage, item.adddate, item.updateDate, item.param1,
                    item.param2, item.param3)
            inflateData(values)
        }

        private fun inflateData(values: List<String>) {
            val views = slots()
            // With labels, for example the 4 for GetEwalletTransectionList, slots 1 to 4 show
            // "Label : value" even when the value is empty, and slots 5 to 13 are hidden.
            for (i in views.indices) {
                val view = views[i]
                if (labels == null) {
                    // Unknown report: show what is there, without labels
                    if (TextUtils.isEmpty(values[i])) {
                        view.visibility = View.GONE
                    } else {
                        view.visibility = View.VISIBLE
                        view.text = values[i]
                    }
                } else if (i < labels.size) {
                    view.visibility = View.VISIBLE
                    view.text = labels[i] + " : " + values[i]
                } else {
                    view.visibility = View.GONE
                }
            }
        }
    }

    inner class FooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
    }
}
