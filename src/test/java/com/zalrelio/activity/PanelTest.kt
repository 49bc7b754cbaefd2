/*
 * Checks the member panel: its dashboard tiles, the reports they open, and the side drawer with
 * its menu and expandable list. panel signs in, launches MLMActivity, settles the dashboard
 * request and lays out the tile list, so that every tile is bound and can be found by its title.
 * Reports open MyTeamActivity, whose METHOD and TYPE extras name the backend report. started
 * consumes each started intent in turn, so every click must be checked before the next one. Drawer
 * state is read through open, which steps the drawer's slide.
 */
package com.zalrelio.activity

import android.content.Intent
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import com.zalrelio.AppTest
import com.zalrelio.R
import kotlinx.android.synthetic.main.activity_mlm.*
import kotlinx.android.synthetic.main.activity_web_view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Locale

class PanelTest : AppTest() {

    private fun panel(): MLMActivity {
        signIn()
        val a = launch(MLMActivity::class.java)
        settle(a)
        // Without a measure and layout the RecyclerView binds no holders and tile would find none.
        // A 1080 by 1920 area gives findViewHolderForAdapterPosition a holder for each of the 15
        // tiles.
        a.rv_mlm_services.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        a.rv_mlm_services.layout(0, 0, 1080, 1920)
        return a
    }

    private fun tile(a: MLMActivity, title: String): View {
        val rv = a.rv_mlm_services
        for (i in 0 until rv.adapter!!.itemCount) {
            // The !! relies on the layout in panel having bound every position.
            val v = rv.findViewHolderForAdapterPosition(i)!!.itemView
            if (v.findViewById<TextView>(R.id.tv_dashboard_name).text == title) return v
        }
        throw AssertionError("no tile $title")
    }

    private fun value(a: MLMActivity, title: String) =
        tile(a, title).findViewById<TextView>(R.id.tv_dashboard_value).text.toString()

    private fun started(cls: Class<*>, vararg extras: Pair<String, String>) {
        val i = nextStarted()!!
        assertEquals(cls.name, i.component!!.className)
        // Each extra is asserted with its key as the message, so a failure names the extra.
        for ((k, v) in extras) assertEquals(k, v, i.getStringExtra(k))
    }

    /** Robolectric draws nothing, so the drawer's slide is stepped here as drawing would. */
    private fun open(d: DrawerLayout): Boolean {
        // computeScroll advances the drawer's settle by one step, so repeated calls from waitUntil
        // let it reach open or closed.
        d.computeScroll()
        return d.isDrawerOpen(GravityCompat.END)
    }

    /**
     * Formats with two decimals and a dot whatever the default locale, so 5632.5 becomes 5632.50,
     * as the tiles print it.
     */
    private fun money(d: Double) = String.format(Locale.US, "%.2f", d)

    @Test
    fun dashboardTilesShowTheMembersFiguresAndOpenTheirReports() {
        val a = panel()
        assertEquals("Member Panel", text(a, R.id.header))
        assertEquals(15, a.rv_mlm_services.adapter!!.itemCount)
        // Wallet tiles are compared against the backend's own balances, not fixed figures.
        val e = backend.ewallet("LKM100001")
        val figures = mapOf("Status" to "Active", "Direct Members" to "3", "Active Direct" to "1", "Inactive Direct" to "2",
            "Downline Member" to "5", "Active Downline" to "3", "InActive Downline" to "2",
            "PinWallet Balance" to money(backend.pinWallet("LKM100001").balance), "EWallet Balance" to money(e.balance),
            "Left PV" to "200.00", "Right PV" to "250.00", "Total Debit" to money(e.debit),
            "Total Credit" to money(e.credit), "Total Balance" to "5632.50")
        for ((title, v) in figures) assertEquals(title, v, value(a, title))
        // The Tree View tile opens a page and shows no figure.
        assertEquals(View.GONE, tile(a, "Tree View").findViewById<View>(R.id.tv_dashboard_value).visibility)

        // Each counting tile opens MyTeamActivity with a report method and a type. The main,
        // active and inactive counts share a method, and so do left and right PV.
        val reports = mapOf("Direct Members" to ("GetDirectSummarry" to "main"), "Active Direct" to ("GetDirectSummarry" to "active"),
            "Inactive Direct" to ("GetDirectSummarry" to "inactive"), "Downline Member" to ("GetDownlineSummarry" to "main"),
            "Active Downline" to ("GetDownlineSummarry" to "active"), "InActive Downline" to ("GetDownlineSummarry" to "inactive"),
            "Left PV" to ("GetLeftRightmemberSummarry" to "left"), "Right PV" to ("GetLeftRightmemberSummarry" to "right"))
        for ((title, mt) in reports) {
            tile(a, title).performClick()
            started(MyTeamActivity::class.java, "METHOD" to mt.first, "TYPE" to mt.second)
        }
        // These tiles start nothing. The null check below proves it because started has already
        // consumed every earlier intent.
        for (title in listOf("Status", "EWallet Balance", "Total Balance")) tile(a, title).performClick()
        assertNull(nextStarted())
    }

    @Test
    fun dashboardFailureShowsTheError() {
        signIn()
        // Changing the password in the backend makes the dashboard request with the stored sign-in
        // fail, so the tiles stay empty.
        backend.member("LKM100001")!!.password = "changed"
        val a = launch(MLMActivity::class.java)
        waitForToast("Invalid credentials")
        assertEquals(0, a.rv_mlm_services.adapter!!.itemCount)
    }

    @Test
    fun treeViewShowsTheMembersTreePage() {
        val a = panel()
        tile(a, "Tree View").performClick()
        val intent = nextStarted()!!
        val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // The web screen is titled Plant and loads the tree page for the signed-in member's id.
        assertEquals("Plant", text(web, R.id.header))
        assertEquals("https://member-portal.example/BinaryTree.aspx?MemberID=LKM100001",
            shadowOf(web.webview).lastLoadedUrl)
    }

    @Test
    fun hamburgerTogglesTheDrawerAndBackClosesItFirst() {
        val a = panel()
        val d = a.drawer_layout_mlm
        click(a, R.id.iv_mlm_hamburger)
        waitUntil("drawer open") { open(d) }
        click(a, R.id.iv_mlm_hamburger)
        waitUntil("drawer closed") { !open(d) }
        click(a, R.id.iv_mlm_hamburger)
        waitUntil("drawer open") { open(d) }
        // The first back press only closes the open drawer, and the second finishes the activity.
        a.onBackPressed()
        waitUntil("drawer closed") { !open(d) }
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun drawerMenusOpenWhatTheyName() {
        val a = panel()
        val d = a.drawer_layout_mlm
        val team = MyTeamActivity::class.java
        val nav = mapOf(R.id.nav_level_income to "GetLevelIncomeReport", R.id.nav_bonanza_income to "GetBronjaIncomeReport",
            R.id.nav_reward_income_report to "GetRewardIncomeReport", R.id.nav_royalty_bonus_income to "GetRoyaltyBonusIncome",
            R.id.nav_binary_closing_report to "GetBinaryClosingReport")
        for ((id, method) in nav) {
            // Opening without animation puts the drawer open at once, so the menu action is
            // handled from an open drawer.
            d.openDrawer(GravityCompat.END, false)
            assertTrue(a.nav_view_mlm.menu.performIdentifierAction(id, 0))
            started(team, "METHOD" to method, "TYPE" to "")
            // Every menu action also closes the drawer, which the wait confirms before the next
            // item.
            waitUntil("drawer closed") { !open(d) }
        }

        val elv: ExpandableListView = a.expandableListView
        // Children are listed in the order they appear across groups 1 to 4. A null third item
        // means no extra is checked.
        val children = listOf(
            Triple("Binary Closing Report", team, "GetBinaryClosingReport"), Triple("Royalty Bonus Income", team, "GetRoyaltyBonusIncome"),
            Triple("Reward Income Report", team, "GetRewardIncomeReport"), Triple("Bonanza Income", team, "GetBronjaIncomeReport"),
            Triple("Level Income", team, "GetLevelIncomeReport"), Triple("EWallet Balance", team, "GetEwalletTransectionList"),
            Triple("PinWallet Balance", team, "GetPinWalletTransectionList"),
            Triple("Send Withdrawal", WithdrawalRequestActivity::class.java, null),
            Triple("List Withdrawal Request", team, "GetWithdrawlRequestList"),
            Triple("Package Upgrade", PackageUpgradeRequestActivity::class.java, null),
            Triple("Member Activation", MemberActivationActivity::class.java, null),
            Triple("Available Pin", AvailablePinActivity::class.java, "Available"),
            Triple("Used Pin", AvailablePinActivity::class.java, "Used"),
            Triple("Send Pin Request", PinRequestActivity::class.java, null),
            Triple("Pin Transfer", PinTransferActivity::class.java, null))
        // getGroupView inflates each header, so its text can be read without the list being drawn.
        val groups = (0 until elv.expandableListAdapter.groupCount).map {
            elv.expandableListAdapter.getGroupView(it, false, null, elv).findViewById<TextView>(R.id.tv_menu_group).text.toString()
        }
        assertEquals(listOf("Android WebView Tutorial", "Member Reports", "Wallet System", "Your Business", "Pin Management"), groups)
        var n = 0
        // Group 0 is left for the end, where its click must close the drawer and start nothing.
        for (g in 1 until groups.size) {
            elv.expandGroup(g)
            for (c in 0 until elv.expandableListAdapter.getChildrenCount(g)) {
                val (title, cls, extra) = children[n++]
                // Groups are expanded one after another and stay expanded, and getFlatListPosition
                // accounts for the expanded groups above the child.
                val pos = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c))
                val row = elv.adapter.getView(pos, null, elv)
                assertEquals(title, row.findViewById<TextView>(R.id.tv_menu_child).text.toString())
                d.openDrawer(GravityCompat.END, false)
                elv.performItemClick(row, pos, 0)
                val i: Intent = nextStarted()!!
                assertEquals(title, cls.name, i.component!!.className)
                // MyTeam children pass an empty TYPE, while AvailablePinActivity gets its filter
                // in a Status extra.
                if (cls == team) assertEquals("", i.getStringExtra("TYPE"))
                if (extra != null) assertEquals(extra, i.getStringExtra(if (cls == team) "METHOD" else "Status"))
                waitUntil("drawer closed") { !open(d) }
            }
        }
        // Confirms that every expected child was visited and none was left over.
        assertEquals(children.size, n)
        d.openDrawer(GravityCompat.END, false)
        elv.performItemClick(elv.adapter.getView(0, null, elv), 0, 0)
        waitUntil("drawer closed") { !open(d) }
        assertFalse(a.isFinishing)
        assertNull(nextStarted())
    }
}
