/*
 * Robolectric tests of the list adapters on their own, without the app's screens. Each adapter is
 * set on the RecyclerView of a minimal Host activity and laid out, and its rows' text, icons and
 * click tags are read back. Host is also the click listener, so every tap a row forwards ends up
 * in Host.taps, where the tests check the tag each tap carries.
 */
package com.zalrelio.adapter

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.zalrelio.R
import com.zalrelio.pojo.BeneficiaryPojo
import com.zalrelio.pojo.ServicePojo
import com.zalrelio.pojo.TransactionPojo
import com.zalrelio.util.AppConstant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The hosting activity a caller supplies: it shows one list and takes the rows' taps. */
class Host : Activity(), View.OnClickListener {
    /**
     * Assigned in onCreate; reading it before setup throws.
     */
    lateinit var list: RecyclerView
    /**
     * Every view passed to onClick, in tap order.
     */
    val taps = mutableListOf<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before the content, so theme attributes in the row layouts resolve.
        setTheme(R.style.AppTheme)
        list = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@Host) }
        setContentView(list)
    }

    override fun onClick(v: View) {
        taps.add(v)
    }
}

@RunWith(RobolectricTestRunner::class)
class AdaptersTest {

    /**
     * Built and taken through create, start and resume for each test instance, so every test gets
     * a fresh Host with an empty taps list.
     */
    private val host = Robolectric.buildActivity(Host::class.java).setup().get()

    /** Shows the adapter in the host's list and returns row i's view. */
    private fun show(adapter: RecyclerView.Adapter<*>): (Int) -> View {
        host.list.adapter = adapter
        // The returned lambda measures and lays out again on every call, so rows bound after a
        // data change are seen. The 20000-pixel height lets every row of these short lists be laid
        // out, since findViewHolderForAdapterPosition gives null for rows that are not laid out.
        return { i ->
            host.list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            host.list.layout(0, 0, 1080, 20000)
            host.list.findViewHolderForAdapterPosition(i)!!.itemView
        }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * The resource id the ImageView's drawable was created from, as recorded by the Robolectric
     * shadow.
     */
    private fun iconOf(row: View, id: Int) = shadowOf(row.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun serviceRowsShowAppConstantsServicesAndTapsCarryTheName() {
        val icons = AppConstant.serviceIcon()
        // Builds one ServicePojo per AppConstant service, pairing its name with the icon of the
        // same id; a name with no icon fails on !!.
        val services = AppConstant.serviceName().map { (id, name) -> ServicePojo(name, icons[id]!!) }
        val book = show(BookServiceAdapter(services.toMutableList(), host))
        services.forEachIndexed { i, s ->
            val row = book(i)
            assertEquals(s.ServiceName, text(row, R.id.service_name))
            assertEquals(s.ServiceIcon, iconOf(row, R.id.service_icon))
            row.findViewById<View>(R.id.ll_list_item).performClick()
            // The tapped view carries the service name under the R.string.service tag key.
            assertEquals(s.ServiceName, host.taps.last().getTag(R.string.service))
        }
        val trending = show(TrendingAdapter(services.toMutableList(), host))
        services.forEachIndexed { i, s ->
            val row = trending(i)
            assertEquals(s.ServiceName, text(row, R.id.service_name))
            assertEquals(s.ServiceIcon, iconOf(row, R.id.product_icon))
            row.findViewById<View>(R.id.trending_item).performClick()
            // The trending adapter uses the R.string.category tag key instead.
            assertEquals(s.ServiceName, host.taps.last().getTag(R.string.category))
        }
        // Each of the two adapters must forward exactly one tap per row.
        assertEquals(services.size * 2, host.taps.size)
    }

    @Test
    fun beneficiaryRowsAndTheirTransferAndDeleteTaps() {
        val people = listOf(
            BeneficiaryPojo("7", "Anita Kumar", "9876500001", "30112233445", "SBI", "1", "2/3/2024", "", "", "SBIN0001234", ""),
            BeneficiaryPojo("8", "Suresh Kumar", "9876500002", "50100012345", "HDFC", "1", "5/3/2024", "", "", "HDFC0000123", ""))
        // BeneficiaryAdapter is built without the host, yet every tap below must still land in
        // host.taps.
        val row = show(BeneficiaryAdapter(people))
        people.forEachIndexed { i, p ->
            val r = row(i)
            assertEquals(listOf(p.name, "A/c: " + p.account, "IFSC: " + p.ifsc, "Success on " + p.last_success_date),
                listOf(R.id.tv_name, R.id.tv_account, R.id.tv_ifsc, R.id.tv_success_time).map { text(r, it) })
            for (id in listOf(R.id.tv_transfer, R.id.iv_delete)) {
                r.findViewById<View>(id).performClick()
                assertEquals(id, host.taps.last().id)
                // Both buttons carry the row index, so the listener can tell which beneficiary was
                // tapped.
                assertEquals(i, host.taps.last().getTag(R.string.transfer_position))
            }
        }
    }

    @Test
    fun transactionRowsPerMethodAndTheLoadingFooter() {
        val txn = TransactionPojo("T1", "250", "5/3/2024", "Level income", "Credit", "1250.00")
        val wallet = TransactionHistoryAdapter(mutableListOf(), "GetEwalletTransectionList")
        val row = show(wallet)
        // Rows are added after the adapter is attached, followed by a loading footer at position
        // 2.
        wallet.addAll(listOf(txn, txn.copy(transactionId = "T2", amount = "100")))
        wallet.addLoading()
        assertEquals(listOf("₹ 250", "5/3/2024", "Level income", "Transaction Type : Credit", "Balance : 1250.00"),
            listOf(R.id.tv_amount, R.id.tv_time, R.id.tv_narration, R.id.tv_type, R.id.tv_balance).map { text(row(0), it) })
        assertEquals("₹ 100", text(row(1), R.id.tv_amount))
        assertNotNull(row(2).findViewById<ProgressBar>(R.id.progressBar))
        // Removing the footer leaves only the two transactions, and position 1 is a plain row with
        // no progress bar.
        wallet.removeLoading()
        assertEquals(2, wallet.itemCount)
        assertNull(row(1).findViewById<ProgressBar>(R.id.progressBar))

        // For the recharge method, the type and balance fields are shown as operator and status.
        val recharge = show(TransactionHistoryAdapter(mutableListOf(txn.copy(transactionType = "Jio", balance = "Success")),
            "getrechargesummarry"))
        assertEquals(listOf("Operator : Jio", "Status : Success"),
            listOf(R.id.tv_type, R.id.tv_balance).map { text(recharge(0), it) })
    }
}
