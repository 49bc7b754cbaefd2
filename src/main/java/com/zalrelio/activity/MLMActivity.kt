/*
 * Shows a member dashboard as a three-column grid of label/value tiles, plus a side drawer with a
 * navigation menu and an expandable two-level menu. Each of these opens report or management
 * screens. On creation the grid adapter is bound to mlmList, and the drawer menu data is built and
 * handed to the expandable adapter. After that, one Dashboard request is sent through execute, and
 * the reply is handled in onResponseHandler, which fills mlmList and refreshes the grid. Tile
 * clicks, navigation items and expandable children are routed by fixed titles or item ids into
 * intents carrying extras such as METHOD, TYPE, SERVICE or Status.
 */
package com.zalrelio.activity

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ExpandableListView
import android.widget.ProgressBar

import com.zalrelio.R
import com.zalrelio.adapter.ExpandableListAdapter
import com.zalrelio.adapter.MLMDashboardAdapter
import com.zalrelio.pojo.MLMDashboard
import com.zalrelio.pojo.MenuModel
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector

import kotlinx.android.synthetic.main.activity_mlm.*

import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is its own click listener for the dashboard tiles and its own item listener for the
 * navigation drawer, so both kinds of click arrive at methods of this class.
 */
class MLMActivity : BaseActivity(), View.OnClickListener,
    NavigationView.OnNavigationItemSelectedListener {
    /**
     * Created in setInitialize over mlmList, so it must be assigned before onResponseHandler calls
     * notifyDataSetChanged on it.
     */
    private lateinit var adapter: MLMDashboardAdapter
    /**
     * Built from headerList and childList in populateExpandableList, after prepareMenuData has
     * filled them.
     */
    var expandableListAdapter: ExpandableListAdapter? = null
    /**
     * Tags the dashboard request sent in getDashboard, so onResponseHandler parses only the reply
     * that carries this code.
     */
    private val DASHBOARD_REQUEST_CODE = 1001
    /**
     * Shared with the grid adapter as the same list instance, so appending here and notifying the
     * adapter is enough to redraw the grid.
     */
    private val mlmList = ArrayList<MLMDashboard>()
    /**
     * Top-level entries of the expandable menu, in display order; a group position from the list
     * view indexes straight into this list.
     */
    var headerList: MutableList<MenuModel> = ArrayList()
    /**
     * Maps each header instance to its child entries, or to null for a header without children;
     * lookups use the same instances that are stored in headerList.
     */
    var childList: HashMap<MenuModel, List<MenuModel>?> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mlm)
        setInitialize()
    }

    /**
     * The order matters. The progress bar is set up before getDashboard can call showProgress, the
     * adapter is attached before the reply can arrive, and the menu data exists before the
     * expandable adapter is built from it.
     */
    private fun setInitialize() {
        setHeader("Member Panel")
        val bar = findViewById<ProgressBar>(R.id.progressbar)
        setupProgressBar(bar)
        // Passing this as the second argument makes the activity the click target used by onClick
        // for the tiles.
        adapter = MLMDashboardAdapter(mlmList, this)
        // Three columns, so the fifteen items added on a successful reply fill five rows.
        val mLayoutManager = GridLayoutManager(this, 3)
        rv_mlm_services.layoutManager = mLayoutManager
        rv_mlm_services.itemAnimator = DefaultItemAnimator()
        rv_mlm_services.adapter = adapter
        prepareMenuData()
        populateExpandableList()
        // Sends the only network request this activity makes; the grid stays empty until its reply
        // is handled.
        getDashboard()
        setListener()
    }

    /**
     * Registers the drawer item listener and shows the hamburger, which is the on-screen way to
     * open the drawer.
     */
    private fun setListener() {
        nav_view_mlm.setNavigationItemSelectedListener(this)
        iv_mlm_hamburger.visibility = View.VISIBLE
        iv_mlm_hamburger.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The hamburger toggles the drawer on the right edge.
                // onBackPressed and the item handlers close it through GravityCompat.END, which is
                // the same edge in a left-to-right layout.
                if (drawer_layout_mlm.isDrawerOpen(Gravity.RIGHT)) {
                    drawer_layout_mlm.closeDrawer(Gravity.RIGHT)
                } else {
                    drawer_layout_mlm.openDrawer(Gravity.RIGHT)
                }
            }
        })
    }

    /**
     * Back closes an open END drawer first and leaves the activity only when the drawer is already
     * closed; the expandable menu's click handlers call this to close the drawer.
     */
    override fun onBackPressed() {
        if (drawer_layout_mlm.isDrawerOpen(GravityCompat.END)) {
            drawer_layout_mlm.closeDrawer(GravityCompat.END)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Each known item opens MyTeamActivity with the report name in METHOD and an empty TYPE. An
     * unknown id opens nothing but still closes the drawer.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_level_income -> {
                startActivity(
                    Intent(this, MyTeamActivity::class.java).putExtra(
                        "METHOD",
                        "GetLevelIncomeReport"
                    )
                        .putExtra("TYPE", "")
                )
            }
            R.id.nav_bonanza_income -> {
                startActivity(
                    Intent(this, MyTeamActivity::class.java).putExtra(
                        "METHOD",
                        "GetBronjaIncomeReport"
                    )
                        .putExtra("TYPE", "")
                )
            }
            R.id.nav_reward_income_report -> {
                startActivity(
                    Intent(this, MyTeamActivity::class.java).putExtra(
                        "METHOD",
                        "GetRewardIncomeReport"
                    )
                        .putExtra("TYPE", "")
                )
            }
            R.id.nav_royalty_bonus_income -> {
                startActivity(
                    Intent(this, MyTeamActivity::class.java).putExtra(
                        "METHOD",
                        "GetRoyaltyBonusIncome"
                    )
                        .putExtra("TYPE", "")
                )
            }
            R.id.nav_binary_closing_report -> {
                startActivity(
                    Intent(this, MyTeamActivity::class.java).putExtra(
                        "METHOD",
                        "GetBinaryClosingReport"
                    )
                        .putExtra("TYPE", "")
                )
            }
        }
        // Runs for every item, so the drawer closes whether or not a screen was started.
        drawer_layout_mlm.closeDrawer(GravityCompat.END)
        // Returning true marks the tapped item as the selected one in the NavigationView.
        return true
    }

    /**
     * Builds a JSON request from the stored mobile number and password and hands it to execute
     * with DASHBOARD_REQUEST_CODE. The dashboard is filled later, when that reply reaches
     * onResponseHandler.
     */
    private fun getDashboard() {
        val isCheckNet = ConnectionDetector.isConnected(this)
        val Mobile = getFromPrefs(AppConstant.MOBILE)
        val Password = getFromPrefs(AppConstant.PASSWORD)

        // With no connection only a toast is shown, no progress is started and the grid stays
        // empty.
        if (!isCheckNet) {
            showToast(getString(R.string.internet_failure))
        } else {
            showProgress()
            val jo = JSONObject()
            try {
                // The server picks the operation from MethodName. Here the stored mobile value is
                // sent as UserID.
                jo.put("MethodName", "Dashboard")
                jo.put("UserID", Mobile)
                jo.put("Password", Password)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val request = jo.toString()
            // The request body is the JSON text, for example a string holding MethodName Dashboard
            // with the UserID and Password values.
            execute(request, DASHBOARD_REQUEST_CODE)
        }
    }

    override fun onErrorHandler(err: Throwable) {

    }

    /**
     * Handles taps on dashboard tiles. The tile's title is stored as a view tag under
     * R.string.service, and it is matched against fixed strings to pick the screen and extras.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.rl_my_team -> {
                // The comparisons below are exact and case-sensitive, so InActive Downline and
                // Inactive Direct each match only their own spelling. A tile such as Status or
                // Total Balance matches no branch, and tapping it does nothing.
                val title = v.getTag(R.string.service) as String
                if (title.equals("Direct Members")) {
                    startActivity(
                        Intent(this, MyTeamActivity::class.java).putExtra("TYPE", "main")
                            .putExtra("METHOD", "GetDirectSummarry")
                    )
                } else if (title.equals("Active Direct")) {
                    startActivity(
                        Intent(
                            this,
                            MyTeamActivity::class.java
                        ).putExtra("TYPE", "active").putExtra(
                            "METHOD",
                            "GetDirectSummarry"
                        )
                    )
                } else if (title.equals("Inactive Direct")) {
                    startActivity(
                        Intent(
                            this,
                            MyTeamActivity::class.java
                        ).putExtra("TYPE", "inactive").putExtra(
                            "METHOD",
                            "GetDirectSummarry"
                        )
                    )
                } else if (title.equals("Downline Member")) {
                    startActivity(
                        Intent(
                            this,
                            MyTeamActivity::class.java
                        ).putExtra("TYPE", "main").putExtra(
                            "METHOD",
                            "GetDownlineSummarry"
                        )
                    )
                } else if (title.equals("Active Downline")) {
                    startActivity(
                        Intent(this, MyTeamActivity::class.java).putExtra("TYPE", "active")
                            .putExtra(
                                "METHOD",
                                "GetDownlineSummarry"
                            )
                    )
                } else if (title.equals("InActive Downline")) {
                    startActivity(
                        Intent(this, MyTeamActivity::class.java).putExtra("TYPE", "inactive")
                            .putExtra(
                                "METHOD",
                                "GetDownlineSummarry"
                            )
                    )
                } else if (title.equals("Left PV")) {
                    startActivity(
                        Intent(this, MyTeamActivity::class.java).putExtra("TYPE", "left")
                            .putExtra(
                                "METHOD",
                                "GetLeftRightmemberSummarry"
                            )
                    )
                } else if (title.equals("Right PV")) {
                    startActivity(
                        Intent(this, MyTeamActivity::class.java).putExtra("TYPE", "right")
                            .putExtra(
                                "METHOD",
                                "GetLeftRightmemberSummarry"
                            )
                    )
                } else if (title.equals("Direct Business Associate Team")) {
                    startActivity(
                        Intent(this, MyTeamActivity::class.java).putExtra(
                            "SERVICE",
                            "Direct Business"
                        )
                    )
                } else if (title.equals("Tree View")) {
                    // Tree View opens a web page whose MemberID query value is the stored USER_ID,
                    // with Plant passed as the Header extra.
                    startActivity(
                        Intent(this, WebViewActivity::class.java).putExtra(
                            "web_url",
                            "https://member-portal.example/BinaryTree.aspx?MemberID=" + getFromPrefs(
                                AppConstant.USER_ID
                            )
                        ).putExtra("Header", "Plant")
                    )
                } else if (title.equals("Booster/Non Booster Points")) {
                    startActivity(
                        Intent(this, MyTeamActivity::class.java).putExtra(
                            "SERVICE",
                            "Booster/Non Booster"
                        )
                    )
                } else if (title.equals("Reward Income Report")) {
                    startActivity(
                        Intent(this, MyTeamActivity::class.java).putExtra(
                            "SERVICE",
                            "Reward Income Report"
                        )
                    )
                } else if (title.equals("Referred Bonanza Incentive")) {
                    startActivity(
                        Intent(this, MyTeamActivity::class.java).putExtra(
                            "SERVICE",
                            "Referred Bonanza Incentive"
                        )
                    )
                } else if (title.equals("Level Incentive")) {
                    startActivity(
                        Intent(this, MyTeamActivity::class.java).putExtra(
                            "SERVICE",
                            "Level Incentive"
                        )
                    )
                } else if (title.equals("Fund Transfer")) {
                    startActivity(
                        Intent(this, FundTransferActivity::class.java)
                    )
                } else if (title.equals("Referral Joining")) {
                    startActivity(
                        Intent(this, RegisterPlatinumActivity::class.java).putExtra(
                            "From",
                            "Platinum"
                        )
                    )
                }
            }
        }
    }

    /**
     * org.json getString throws JSONException when a key is missing. The exception is declared
     * rather than caught, so it goes to whatever called this handler, and in that case the grid is
     * not refreshed.
     */
    @Throws(JSONException::class)
    override fun onResponseHandler(response: String, requestCode: Int) {
        // Replies for other request codes are ignored here.
        if (requestCode == DASHBOARD_REQUEST_CODE) {
            val jObj = JSONObject(response)
            // A Status of 0 is treated as success. Any other value shows the server's Error
            // Description text instead.
            if (jObj.getString("Status") == "0") {
                // Each tile pairs a fixed label with the matching reply field. These labels are
                // the titles that onClick later compares against.
                mlmList.add(MLMDashboard("Status", jObj.getString("MemberStatus")))
                mlmList.add(MLMDashboard("Direct Members", jObj.getString("DirectMembers")))
                mlmList.add(MLMDashboard("Active Direct", jObj.getString("ActiveDirect")))
                mlmList.add(MLMDashboard("Inactive Direct", jObj.getString("InActiveDirect")))
                mlmList.add(MLMDashboard("Downline Member", jObj.getString("DownlineMember")))
                mlmList.add(MLMDashboard("Active Downline", jObj.getString("ActiveDownline")))
                mlmList.add(MLMDashboard("InActive Downline", jObj.getString("InActiveDownline")))
                mlmList.add(MLMDashboard("PinWallet Balance", jObj.getString("PinWalletBalance")))
                mlmList.add(MLMDashboard("EWallet Balance", jObj.getString("EWalletBalance")))
                mlmList.add(MLMDashboard("Left PV", jObj.getString("LeftPV")))
                mlmList.add(MLMDashboard("Right PV", jObj.getString("RightPV")))
                mlmList.add(MLMDashboard("Total Debit", jObj.getString("TotalDebit")))
                mlmList.add(MLMDashboard("Total Credit", jObj.getString("TotalCredit")))
                mlmList.add(MLMDashboard("Total Balance", jObj.getString("TotalBalance")))
                // Tree View carries an empty value, since it only serves as a link to the web tree
                // page.
                mlmList.add(MLMDashboard("Tree View", ""))

                // mlmList is not cleared first, so each successful reply appends another fifteen
                // items after any already present.
                adapter.notifyDataSetChanged()
            } else {
                // The key contains a space and must match the reply exactly; if it is absent,
                // getString throws JSONException.
                val error = jObj.getString("Error Description")
                showToast(error)
            }
        }
    }

    /**
     * Builds five headers in headerList. The first header has no children and is mapped to null.
     * The other four are mapped to child lists of five, four, two and four entries, in the order
     * they are added.
     */
    private fun prepareMenuData() {
        // Only the hasChildren and isGroup flags and menuName are read elsewhere in this class,
        // and the flags decide whether the header gets a child list.
        var menuModel = MenuModel(
            "Android WebView Tutorial",
            true,
            false,
            "https://www.journaldev.com/9333/android-webview-example-tutorial"
        )
        headerList.add(menuModel)
        if (!menuModel.hasChildren) {
            childList.put(menuModel, null)
        }

        // This list collects the children of the Member Reports group that follows.
        var childModelsList: MutableList<MenuModel> = ArrayList()

        menuModel = MenuModel("Member Reports", true, true, "")
        headerList.add(menuModel)
        var childModel =
            MenuModel(
                "Binary Closing Report",
                false,
                false,
                "https://www.journaldev.com/7153/core-java-tutorial"
            )
        childModelsList.add(childModel)

        childModel = MenuModel(
            "Royalty Bonus Income",
            false,
            false,
            "https://www.journaldev.com/19187/java-fileinputstream"
        )
        childModelsList.add(childModel)

        childModel = MenuModel(
            "Reward Income Report",
            false,
            false,
            "https://www.journaldev.com/19115/java-filereader"
        )
        childModelsList.add(childModel)

        childModel = MenuModel(
            "Bonanza Income",
            false,
            false,
            "https://www.journaldev.com/19115/java-filereader"
        )
        childModelsList.add(childModel)

        childModel = MenuModel(
            "Level Income",
            false,
            false,
            "https://www.journaldev.com/19115/java-filereader"
        )
        childModelsList.add(childModel)

        // Stores the list that holds exactly the five Member Reports children. The checks on
        // hasChildren mirror the flags passed when each header is built.
        if (menuModel.hasChildren) {
            childList.put(menuModel, childModelsList)
        }

        // A fresh list starts each group. Reusing the earlier list would add these children to the
        // group already stored in childList as well.
        childModelsList = ArrayList()
        menuModel = MenuModel("Wallet System", true, true, "")
        headerList.add(menuModel)
        childModel = MenuModel(
            "EWallet Balance",
            false,
            false,
            "https://www.journaldev.com/19243/python-ast-abstract-syntax-tree"
        )
        childModelsList.add(childModel)

        childModel = MenuModel(
            "PinWallet Balance",
            false,
            false,
            "https://www.journaldev.com/19226/python-fractions"
        )
        childModelsList.add(childModel)

         childModel = MenuModel(
            "Send Withdrawal",
            false,
            false,
            "https://www.journaldev.com/19226/python-fractions"
        )
        childModelsList.add(childModel)

         childModel = MenuModel(
            "List Withdrawal Request",
            false,
            false,
            "https://www.journaldev.com/19226/python-fractions"
        )
        childModelsList.add(childModel)

        // The Wallet System group ends up with four children: EWallet Balance, PinWallet Balance,
        // Send Withdrawal and List Withdrawal Request.
        if (menuModel.hasChildren) {
            childList.put(menuModel,childModelsList)
        }

        childModelsList=ArrayList()
        menuModel=MenuModel("Your Business",true,true,"")
        headerList.add(menuModel)
        childModel=MenuModel("Package Upgrade",false,false,"https://www.journaldev.com/19243/python-ast-abstract-syntax-tree")
        childModelsList.add(childModel)

        childModel=MenuModel("Member Activation",false,false,"https://www.journaldev.com/19226/python-fractions")
        childModelsList.add(childModel)

        if (menuModel.hasChildren) {
            childList.put(menuModel,childModelsList)
        }

        childModelsList=ArrayList()
        menuModel=MenuModel("Pin Management",true,true,"")
        headerList.add(menuModel)
        childModel=MenuModel("Available Pin",false,false,"https://www.journaldev.com/19243/python-ast-abstract-syntax-tree")
        childModelsList.add(childModel)

        childModel=MenuModel("Used Pin",false,false,"https://www.journaldev.com/19226/python-fractions")
        childModelsList.add(childModel)


        childModel=MenuModel("Send Pin Request",false,false,"https://www.journaldev.com/19226/python-fractions")
        childModelsList.add(childModel)

        childModel=MenuModel("Pin Transfer",false,false,"https://www.journaldev.com/19226/python-fractions")
        childModelsList.add(childModel)


        // Pin Management gets four children, and their titles are matched by the child click
        // handler.
        if (menuModel.hasChildren) {
            childList.put(menuModel,childModelsList)
        }
    }



    /**
     * Attaches the adapter built from headerList and childList. Group clicks close the drawer only
     * for childless headers, while child clicks open a screen chosen by title and then close the
     * drawer.
     */
    private fun populateExpandableList(){
        expandableListAdapter = ExpandableListAdapter(this, headerList, childList)

        expandableListView.setAdapter(expandableListAdapter)

        expandableListView.setOnGroupClickListener(object : ExpandableListView.OnGroupClickListener {
            override fun onGroupClick(
                parent: ExpandableListView,
                v: View,
                groupPosition: Int,
                id: Long
            ): Boolean {
                // A group header without children has nothing to expand, so tapping it just runs
                // onBackPressed, which closes the drawer when it is open at END.
                if (headerList.get(groupPosition)
                        .isGroup
                ) {
                    if (!headerList.get(groupPosition)
                            .hasChildren
                    ) {
                        onBackPressed()
                    }
                }

                // Returning false leaves the default behaviour in place, so groups with children
                // still expand and collapse.
                return false
            }
        })
        expandableListView.setOnChildClickListener(object : ExpandableListView.OnChildClickListener {
            override fun onChildClick(
                parent: ExpandableListView, v: View,
                groupPosition: Int, childPosition: Int, id: Long
            ): Boolean {
                // A null entry in childList belongs to a childless header, and in that case the
                // click does nothing.
                if (childList.get(
                        headerList.get(groupPosition)
                    ) != null
                ) {
                    // menuName is the title
                    // passed in prepareMenuData. The when branches below must match those titles
                    // exactly. An unmatched title starts nothing but still reaches onBackPressed.
                    val model: MenuModel = childList.get(headerList[groupPosition])!!.get(childPosition)
                    val title = model.menuName

                    // An empty title skips both the screen start and onBackPressed, so the drawer
                    // stays open.
                    if (title.length > 0) {
                  when(title){
                      "EWallet Balance"->startActivity(Intent(this@MLMActivity, MyTeamActivity::class.java).putExtra("METHOD","GetEwalletTransectionList").putExtra("TYPE",""))
                      "Binary Closing Report"->startActivity(Intent(this@MLMActivity, MyTeamActivity::class.java).putExtra("METHOD","GetBinaryClosingReport").putExtra("TYPE",""))
                      "PinWallet Balance"->startActivity(Intent(this@MLMActivity, MyTeamActivity::class.java).putExtra("METHOD","GetPinWalletTransectionList").putExtra("TYPE",""))
                      "Reward Income Report"->startActivity(Intent(this@MLMActivity, MyTeamActivity::class.java).putExtra("METHOD","GetRewardIncomeReport").putExtra("TYPE",""))
                      "Royalty Bonus Income"->startActivity(Intent(this@MLMActivity, MyTeamActivity::class.java).putExtra("METHOD","GetRoyaltyBonusIncome").putExtra("TYPE",""))
                      "Level Income"->startActivity(Intent(this@MLMActivity, MyTeamActivity::class.java).putExtra("METHOD","GetLevelIncomeReport").putExtra("TYPE",""))
                      "Bonanza Income"->startActivity(Intent(this@MLMActivity, MyTeamActivity::class.java).putExtra("METHOD","GetBronjaIncomeReport").putExtra("TYPE",""))
                      "Send Withdrawal"->startActivity(Intent(this@MLMActivity, WithdrawalRequestActivity::class.java))
                      "List Withdrawal Request"->startActivity(Intent(this@MLMActivity, MyTeamActivity::class.java).putExtra("METHOD","GetWithdrawlRequestList").putExtra("TYPE",""))
                      "Package Upgrade"->startActivity(Intent(this@MLMActivity, PackageUpgradeRequestActivity::class.java))
                      "Member Activation"->startActivity(Intent(this@MLMActivity, MemberActivationActivity::class.java))
                      "Available Pin"->startActivity(Intent(this@MLMActivity, AvailablePinActivity::class.java).putExtra("Status","Available"))
                      "Used Pin"->startActivity(Intent(this@MLMActivity, AvailablePinActivity::class.java).putExtra("Status","Used"))
                      "Send Pin Request"->startActivity(Intent(this@MLMActivity, PinRequestActivity::class.java))
                      "Pin Transfer"->startActivity(Intent(this@MLMActivity, PinTransferActivity::class.java))

                  }

                        // Closes the drawer after the selection. If the drawer is not open at END,
                        // onBackPressed falls through to the default back action instead.
                        onBackPressed()
                    }
                }

                // Returning false reports the click as unhandled to the list view, even when a
                // screen was started.
                return false
            }
        })
    }
}
