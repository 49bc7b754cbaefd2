/*
 * Exercises the one list screen that serves the team, income, wallet and withdrawal reports,
 * chosen by the METHOD and TYPE extras. Each report is launched, left to go quiet, and read back
 * by binding the adapter's holders directly. A row is the text of its visible TextViews joined by
 * newlines. Expected counts come from backend rows dated on or after from, since the screen starts
 * one month back. The paging tests lay the list out at a fixed height and scroll to its end so the
 * screen asks for the next page. They then restart from the first page by pull or search and check
 * how a failed fetch is asked for again.
 */
package com.zalrelio.activity

import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrelio.AppTest
import com.zalrelio.R
import com.zalrelio.adapter.MyTeamAdapter
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import kotlinx.android.synthetic.main.activity_my_team.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class ReportsTest : AppTest() {

    /**
     * from matches the screen's default start date, one month back; rows older than it are not
     * expected in a report.
     */
    private val from = LocalDate.now().minusMonths(1)

    /**
     * Formats a date as rows show it, day first with zero padding, for a row daysAgo days old.
     */
    private fun day(daysAgo: Long) = LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

    /** Waits for the reply and for the next page a short list asks for once it is laid out. */
    private fun quiet(a: MyTeamActivity) {
        // The loop repeats while the progress bar is visible, each pass idling 200 ms. This covers
        // both the reply and any next page the screen asks for once a short list is laid out.
        do {
            settle(a)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        } while (a.progressbar.visibility == View.VISIBLE)
    }

    private fun report(method: String, type: String = ""): MyTeamActivity {
        val a = launch(MyTeamActivity::class.java, "METHOD" to method, "TYPE" to type)
        quiet(a)
        return a
    }

    /** Each row as the adapter shows it: its visible lines, or "loading" for the loading row. */
    private fun rows(a: MyTeamActivity): List<String> = (0 until a.adapter.itemCount).map { i ->
        val h = a.adapter.createViewHolder(a.recycler_view, a.adapter.getItemViewType(i))
        a.adapter.bindViewHolder(h, i)
        // FooterHolder is the loading row shown while another page is fetched.
        if (h is MyTeamAdapter.FooterHolder) "loading"
        else (h.itemView as ViewGroup).let { g ->
            (0 until g.childCount).map { g.getChildAt(it) as TextView }.filter { it.visibility == View.VISIBLE }
                .joinToString("\n") { it.text }
        }
    }

    /**
     * A team row's first line is its member id; the label is stripped to compare bare ids.
     */
    private fun ids(a: MyTeamActivity) = rows(a).map { it.lines()[0].removePrefix("Member Id : ") }

    private fun pick(a: MyTeamActivity, position: Int) {
        // Idling 100 ms after the selection lets the screen take in the new choice before search
        // runs.
        a.spinner_level.setSelection(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        click(a, R.id.button_search)
        quiet(a)
    }

    @Test
    fun teamListsShowTheMembersInRangeOfTheirKind() {
        signIn()
        val m = backend.member("LKM100005")!!
        // LKM100003 joined before the default range, which is why it is absent until the from date
        // is moved back.
        assertTrue(backend.member("LKM100003")!!.doj.isBefore(from))
        val cases = listOf(
            Triple("GetDirectSummarry", "main", listOf("LKM100005", "LKM100002")),
            Triple("GetDirectSummarry", "active", listOf("LKM100002")),
            Triple("GetDirectSummarry", "inactive", listOf("LKM100005")),
            Triple("GetDownlineSummarry", "main", listOf("LKM100006", "LKM100005", "LKM100004", "LKM100002")),
            Triple("GetDownlineSummarry", "active", listOf("LKM100006", "LKM100004", "LKM100002")),
            Triple("GetDownlineSummarry", "inactive", listOf("LKM100005")),
            Triple("GetLeftRightmemberSummarry", "left", listOf("LKM100005", "LKM100004", "LKM100002")),
            Triple("GetLeftRightmemberSummarry", "right", listOf("LKM100006")))
        for ((method, type, expected) in cases) {
            val a = report(method, type)
            assertEquals("$method $type", expected, ids(a))
            // These team reports have no level filter, so the spinner stays hidden.
            assertEquals(View.GONE, a.spinner_level.visibility)
        }
        val direct = report("GetDirectSummarry", "main")
        assertEquals("Direct Member", text(direct, R.id.header))
        // A direct-member row has exactly these seven labelled lines, in this order; day(8) is the
        // join date.
        assertEquals("Member Id : LKM100005\nName : ${m.name}\nPackage : Basic (Free)\nDate of Joining : ${day(8)}\n" +
            "Sponsor Id : LKM100001\nSponsor Name : Ravi Kumar\nStatus : Inactive", rows(direct)[0])
        click(direct, R.id.from_date)
        shadowOf(Looper.getMainLooper()).idle()
        // Fifty days back is before from, which lets LKM100003 into the direct list, placed last.
        val early = LocalDate.now().minusDays(50)
        // The month is passed zero-based and shown one-based, without padding.
        direct.onDateSet(direct.fragmentManager.findFragmentByTag("datepicker") as DatePickerDialog,
            early.year, early.monthValue - 1, early.dayOfMonth)
        assertEquals("${early.dayOfMonth}/${early.monthValue}/${early.year}", text(direct, R.id.from_date))
        click(direct, R.id.button_search)
        quiet(direct)
        assertEquals(listOf("LKM100005", "LKM100002", "LKM100003"), ids(direct))
        val left = report("GetLeftRightmemberSummarry", "left")
        // The left-right report shows mobile and PAN where the direct report shows package and
        // sponsor id. An empty PAN still keeps its label.
        assertEquals("Member Id : LKM100005\nName : ${m.name}\nMobile : ${m.mobile}\nDate of Joining : ${day(8)}\n" +
            "PAN Number : \nSponsor Name : Ravi Kumar\nStatus : Inactive", rows(left)[0])
    }

    @Test
    fun incomeAndWalletReportsListTheRowsInRangeWithLabels() {
        signIn()
        // Counts one kind of income for the member within range; the backend keys income kinds by
        // the same method names the screen sends.
        val inRange = { kind: String -> backend.incomes.count { it.kind == kind && it.memberId == "LKM100001" && !it.date.isBefore(from) } }
        val cases = listOf(
            Triple("GetBinaryClosingReport", "Binary Closing Report", "Net Amount : 0.00\nGenerate Date : ${day(2)}\nClosing No : 3\nStatus : Pending"),
            Triple("GetRoyaltyBonusIncome", "Royalty Bonus Income", "Net Day : 2\nStatus : Pending\nPaid Date : ${day(1)}"),
            Triple("GetRewardIncomeReport", "Reward Income Report", "Rank : Silver Star\nReward Detail : Smart watch\nAchieve Date : ${day(3)}"),
            Triple("GetBronjaIncomeReport", "Bronja Member Report", "Bonanza Id : B2\nBonanza Detail : Festive bonanza: 5 team joinings"),
            Triple("GetLevelIncomeReport", "Direct Level Income Report", "Net Amount : 127.50\nLevel No : 2\nPaid Date : ${day(4)}\nStatus : Pending"))
        for ((method, header, part) in cases) {
            val a = report(method)
            assertEquals(header, text(a, R.id.header))
            // The row count must equal the in-range backend rows of that kind, and the first row
            // must contain the listed fields.
            assertEquals(method, inRange(method), rows(a).size)
            assertTrue(rows(a)[0], rows(a)[0].contains(part))
        }
        val wallets = listOf(
            Triple("GetEwalletTransectionList", backend.ewallet("LKM100001"), "Date : ${day(3)}\nNarration : Withdrawal request #2\nAmount : -500.00\nBalance : 5632.50"),
            Triple("GetPinWalletTransectionList", backend.pinWallet("LKM100001"), "Date : ${day(12)}\nNarration : Pin purchase: 2 x Silver\nAmount : -3000.00\nBalance : 7000.00"))
        for ((method, wallet, first) in wallets) {
            val shown = rows(report(method))
            assertEquals(wallet.rows.count { !it.date.isBefore(from) }, shown.size)
            assertEquals(first, shown[0])
        }
        val w = report("GetWithdrawlRequestList")
        // Withdrawals are counted without the date range.
        assertEquals(backend.withdrawals.count { it.memberId == "LKM100001" }, rows(w).size)
        assertEquals("Name : Ravi Kumar\nAmount : 500.00\nBank Name : State Bank of India\nAccount No : 30112233445\n" +
            "IFSC Code : SBIN0001234\nBank Branch : Pune Camp\nRequest Date : ${day(3)}\nStatus : Pending", rows(w)[0])
    }

    @Test
    fun levelAndStatusFiltersNarrowTheRows() {
        signIn()
        val level = report("GetLevelIncomeReport")
        assertEquals(View.VISIBLE, level.spinner_level.visibility)
        // Three level-income rows are in range. Level position 2 keeps the two at level 2, and
        // position 0 lifts the filter again.
        assertEquals(3, rows(level).size)
        pick(level, 2)
        assertEquals(2, rows(level).size)
        assertTrue(rows(level).all { it.contains("Level No : 2") })
        pick(level, 0)
        assertEquals(3, rows(level).size)

        // Rejecting the first withdrawal gives the status filter something to separate. Position 1
        // keeps the pending one, position 3 the rejected one of 200.00, and position 2 none.
        backend.withdrawals[0].status = "Reject"
        val w = report("GetWithdrawlRequestList")
        assertEquals(View.VISIBLE, w.spinner_level.visibility)
        pick(w, 1)
        assertEquals(listOf("Status : Pending"), rows(w).map { it.lines().last() })
        pick(w, 3)
        assertEquals(listOf("Amount : 200.00"), rows(w).map { it.lines()[1] })
        pick(w, 2)
        // A filter that matches nothing empties the list and reports no records.
        assertEquals(0, rows(w).size)
        assertEquals("No records found", toast())
    }

    /** The e-wallet report of a member with two pages of rows. */
    private fun twoPages(): MyTeamActivity {
        signIn()
        // Fifteen more credits fill exactly two pages of ten, the newest being Credit 15.
        for (i in 1..15) backend.ewallet("LKM100001").post(i.toDouble(), "Credit $i")
        return report("GetEwalletTransectionList")
    }

    private fun toEnd(a: MyTeamActivity) {
        val rv = a.recycler_view
        // A fixed 400-pixel height makes the list shorter than its rows, so scrolling has an end
        // to reach.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 400)
        // A small upward scroll comes first, then one large enough to stop at the last row. The
        // screen then shows the loading row and asks for the next page.
        rv.scrollBy(0, -10)
        rv.scrollBy(0, 100000)
    }

    /** Pulls the list down as a user does. */
    private fun pull(a: MyTeamActivity) {
        // SwipeRefreshLayout has no public getter for its listener, so the private mListener field
        // is read by reflection and called as a pull would call it.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(a.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener
        // isRefreshing is set first, as the layout does before calling the listener, so the
        // screen's reset of it can be checked.
        a.swipeRefresh.isRefreshing = true
        refresh.onRefresh()
    }

    /**
     * A wallet row's second line is its narration.
     */
    private fun narrations(a: MyTeamActivity) = rows(a).map { it.lines()[1] }

    @Test
    fun scrollingPagesUntilAFailureAndRefreshOrSearchStartAgain() {
        val a = twoPages()
        val wallet = backend.ewallet("LKM100001")
        val toEnd = { toEnd(a) }
        assertEquals(10, rows(a).size)
        // The first page starts with the newest credit, posted today.
        assertTrue(rows(a)[0].startsWith("Date : ${day(0)}\nNarration : Credit 15\n"))

        toEnd()
        // Reaching the end adds a loading row at position 10 until the second page arrives.
        assertEquals(11, rows(a).size)
        assertEquals("loading", rows(a)[10])
        quiet(a)
        assertEquals(wallet.rows.reversed().map { "Narration : ${it.narration}" }, narrations(a))

        toEnd()
        assertEquals("loading", rows(a)[20])
        quiet(a)
        // The third fetch returns nothing: the loading row goes, the list stays at 20, and
        // scrolling again asks for nothing more.
        assertEquals("No more records", toast())
        assertEquals(20, rows(a).size)
        toEnd()
        assertEquals(20, rows(a).size)
        assertFalse(a.progressbar.visibility == View.VISIBLE)

        // A pull reloads from the first page, so the late credit heads a list of 10 again and
        // paging works once more.
        wallet.post(99.0, "Late credit")
        pull(a)
        quiet(a)
        assertFalse(a.swipeRefresh.isRefreshing)
        assertEquals(10, rows(a).size)
        assertTrue(rows(a)[0].contains("Late credit"))
        toEnd()
        quiet(a)
        assertEquals(20, rows(a).size)

        // Search likewise restarts at the first page of 10.
        click(a, R.id.button_search)
        quiet(a)
        assertEquals(10, rows(a).size)

        // With no rows at all, a pull reports no records and still stops the refresh indicator.
        wallet.rows.clear()
        pull(a)
        quiet(a)
        assertEquals("No records found", toast())
        assertEquals(0, rows(a).size)
        assertFalse(a.swipeRefresh.isRefreshing)
    }

    @Test
    fun aPageThatCannotBeFetchedIsAskedForAgain() {
        val a = twoPages()
        // Offline, the page fetch fails at once with the connectivity message, and the list keeps
        // its first page.
        whileOffline { toEnd(a) }
        assertEquals(app.getString(R.string.internet_failure), toast())
        assertEquals(10, rows(a).size)
        // A failed request also leaves the list at 10. The next scroll asks for the same page
        // again rather than treating the list as ended.
        whileBackendDown {
            toEnd(a)
            quiet(a)
        }
        assertEquals(app.getString(R.string.request_failed), toast())
        assertEquals(10, rows(a).size)
        toEnd(a)
        quiet(a)
        // After the retry every wallet row is shown, newest first.
        assertEquals(backend.ewallet("LKM100001").rows.reversed().map { "Narration : ${it.narration}" }, narrations(a))
        // A pull while offline must still clear the refreshing flag.
        whileOffline { pull(a) }
        assertFalse(a.swipeRefresh.isRefreshing)
    }
}
