/*
 * Robolectric tests of the shop screens, run against the in-process backend that the base test
 * class exposes. They cover the home list of categories and its buttons, the sub-category list,
 * the paged product grid, and a single product's add-to-cart and buy-now actions. Each test signs
 * in, launches an activity and waits for the asynchronous replies to land. It then checks the
 * views, the intents the screen started, and state the backend records, such as the member's cart.
 * The empty-result cases come last in each test, either on a second screen or after clearing
 * backend data.
 */
package com.zalrelio.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.zalrelio.AppTest
import com.zalrelio.R
import com.zalrelio.adapter.ProductsAdapter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ShopTest : AppTest() {

    /**
     * Class name of the activity the screen most recently started; the !! fails the test when
     * nothing was started or the intent has no component.
     */
    private fun started(): String = nextStarted()!!.component!!.className

    @Test
    fun homeListsCategoriesAndOpensEachScreen() {
        signIn()
        val main = launch(MainActivity::class.java)
        val rv = main.findViewById<RecyclerView>(R.id.rv_category)
        // The category fetch is asynchronous, so the adapter is polled until both rows are present
        // before any row is read.
        waitUntil("categories") { rv.adapter!!.itemCount == 2 }
        assertEquals("Health Care", row(rv, 0).text(R.id.tv_category_name))
        // each row shows its category's picture from the stand-in (health.png is a red square)
        waitUntil("pictures") { (0..1).all { row(rv, it).findViewById<ImageView>(R.id.iv_category).drawable != null } }
        val health = (row(rv, 0).findViewById<ImageView>(R.id.iv_category).drawable as BitmapDrawable).bitmap
        // Checks that the decoded bitmap is 96 by 96 and reads its centre pixel at (48, 48), so a
        // scaled or missing picture fails here.
        assertEquals(listOf(96, 96, Color.rgb(198, 40, 40)), listOf(health.width, health.height, health.getPixel(48, 48)))
        // Tapping the second row must start SubCategoryActivity with that category's id and name
        // as the "Category" and "CategoryName" extras.
        row(rv, 1).findViewById<View>(R.id.ll_category).performClick()
        val sub = nextStarted()!!
        assertEquals(SubCategoryActivity::class.java.name, sub.component!!.className)
        assertEquals("2", sub.getStringExtra("Category"))
        assertEquals("Personal Care", sub.getStringExtra("CategoryName"))
        // Each button is clicked and the started screen is checked at once, one pair at a time, so
        // every home button must start exactly its own activity.
        mapOf(R.id.btn_mlm to MLMActivity::class.java, R.id.btn_profile to ProfileActivity::class.java,
            R.id.btn_my_orders to MyOrdersActivity::class.java, R.id.btn_cart to CartActivity::class.java,
            R.id.btn_add_money to AddMoneyActivity::class.java, R.id.btn_share_earn to ShareEarnActivity::class.java,
            R.id.btn_support to SupportActivity::class.java, R.id.btn_search to SearchProductActivity::class.java,
            R.id.btn_fund_transfer to FundTransferActivity::class.java
        ).forEach { (button, screen) ->
            click(main, button)
            assertEquals(screen.name, started())
        }
        // The search screen is built directly rather than through its button, to check its header
        // text.
        val search = Robolectric.buildActivity(SearchProductActivity::class.java).setup().get()
        assertEquals("Search Product", text(search, R.id.header))
        // With no categories left, a fresh home screen must report the empty result as a toast
        // rather than showing an empty list.
        backend.categories.clear()
        launch(MainActivity::class.java)
        waitForToast("No category found")
    }

    @Test
    fun subCategoriesListOpenTheProductGridAndNoneShowsNoData() {
        signIn()
        val a = launch(SubCategoryActivity::class.java, "Category" to "1", "CategoryName" to "Health Care")
        val rv = a.findViewById<RecyclerView>(R.id.rv_products)
        waitUntil("sub-categories") { rv.adapter!!.itemCount == 2 }
        assertEquals("Health Care", text(a, R.id.header))
        assertEquals("Ayurveda", row(rv, 1).text(R.id.tv_sub_category_name))
        row(rv, 0).findViewById<View>(R.id.ll_sub_category).performClick()
        val next = nextStarted()!!
        assertEquals(ProductListActivity::class.java.name, next.component!!.className)
        assertEquals("11", next.getStringExtra("Category"))

        // Category 9 has no sub-categories, so the screen must hide the list and show the no-data
        // label.
        val none = launch(SubCategoryActivity::class.java, "Category" to "9", "CategoryName" to "Toys")
        settle(none)
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.tv_no_data).visibility)
        assertEquals(View.GONE, none.findViewById<View>(R.id.rv_products).visibility)
    }

    /** Lets the stand-in answer only while the test waits, so no reply lands between two checks. */
    private fun whileHoldingBackend(what: String, cond: () -> Boolean) = synchronized(backend) {
        // The deadline is 10 seconds. Each pass releases backend's monitor through Object.wait for
        // up to 20 ms, then runs 10 ms of main-looper work. cond is re-checked only after this
        // thread holds the monitor again.
        val end = System.currentTimeMillis() + 10000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            (backend as java.lang.Object).wait(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    @Test
    fun productGridPagesUntilAnEmptyPageAddsToCartAndOpensTheProduct() {
        signIn()
        val a = launch(ProductListActivity::class.java, "Category" to "11")
        val rv = a.findViewById<RecyclerView>(R.id.rv_products)
        // productList is read live from the activity. The checks below treat a null entry as the
        // loading row, which then shows as a LoadingHolder at position 4.
        val list = a.productList
        // The first page holds four products.
        waitUntil("first page") { list.size == 4 }
        // A page request made while offline must fail with the internet-failure toast. It must
        // leave the list at four entries and isLoading false, so paging can be tried again once
        // back online.
        whileOffline {
            waitUntil("offline") { rv.scrollBy(0, 500); toast() == app.getString(R.string.internet_failure) }
        }
        assertEquals(4, list.size)
        assertFalse(a.isLoading)
        // Scrolling back up first means the next downward scroll crosses the end of the list again
        // and triggers a fresh page request.
        rv.scrollBy(0, -2000)
        // The loading row is short-lived, so the backend is held while scrolling. The reply then
        // cannot arrive between the scroll and the check that sees the null placeholder at index
        // 4.
        whileHoldingBackend("loading row") {
            rv.scrollBy(0, 500)
            list.size == 5 && list[4] == null
        }
        assertTrue(list.take(4).all { it != null })
        // Calling row forces a layout, so the holder at position 4 exists before its type is
        // checked.
        row(rv, 4)
        assertTrue(rv.findViewHolderForAdapterPosition(4) is ProductsAdapter.LoadingHolder)
        // The next page replaces the placeholder with a fifth product. After that, the test
        // expects isLoading to stay true with the progress bar hidden, meaning paging has stopped.
        waitUntil("paging to stop") {
            rv.scrollBy(0, 500)
            a.isLoading && list.size == 5 && list[4] != null &&
                a.findViewById<View>(R.id.progressbar).visibility == View.GONE
        }
        assertEquals("Calcium + D3", row(rv, 4).text(R.id.tv_product_name))
        // Scrolling to the top and back to the bottom must not start another load: the list stays
        // at five entries and no progress bar shows.
        rv.scrollBy(0, -2000)
        rv.scrollBy(0, 2000)
        assertEquals(View.GONE, a.findViewById<View>(R.id.progressbar).visibility)
        assertEquals(5, list.size)

        // Adding from the grid puts one unit of the first product into the signed-in member's
        // cart.
        rv.scrollToPosition(0)
        row(rv, 0).findViewById<View>(R.id.btn_add_to_cart).performClick()
        waitUntil("added") { snack(a) == "Added to cart" }
        assertEquals(mapOf("1001" to 1), backend.cart("LKM100001"))

        val cell = row(rv, 1)
        // Prices show with the rupee sign and two decimals.
        assertEquals("₹ 699.00", cell.text(R.id.tv_product_price))
        cell.findViewById<View>(R.id.ll_item).performClick()
        // Tapping a cell must pass all six product fields as string extras, under the keys the
        // next test launches ProductActivity with.
        val product = nextStarted()!!
        assertEquals(ProductActivity::class.java.name, product.component!!.className)
        assertEquals(listOf("1002", "Omega-3 Capsules", "699.00", "799.00", "omega3.png", "<p>Fish oil, 1000 mg, 60 capsules.</p>"),
            listOf("ID", "NAME", "PRICE", "OLD_PRICE", "IMAGE", "DESC").map { product.getStringExtra(it) })

        // Category 99 has no products, so the grid shows the no-data label instead.
        val none = launch(ProductListActivity::class.java, "Category" to "99")
        settle(none)
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.tv_no_data).visibility)
        assertEquals(View.GONE, none.findViewById<View>(R.id.rv_products).visibility)
    }

    @Test
    fun productShowsItsDetailsAddsToCartAndBuyNowOpensTheCart() {
        signIn()
        // These six extras are the ones the grid cell puts on its intent.
        val a = launch(ProductActivity::class.java, "ID" to "1002", "NAME" to "Omega-3 Capsules", "PRICE" to "699.00",
            "OLD_PRICE" to "799.00", "IMAGE" to "omega3.png", "DESC" to "<p>Fish oil</p>")
        assertEquals("Omega-3 Capsules", text(a, R.id.tv_product_name))
        assertEquals("₹ 699.00", text(a, R.id.tv_product_amount))
        val old = a.findViewById<TextView>(R.id.tv_old_amount)
        assertEquals("₹ 799.00", old.text.toString())
        // The old price must be drawn struck through.
        assertTrue(old.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        // The description reaches the WebView as HTML through loadDataWithBaseURL, read back
        // through the Robolectric shadow.
        assertEquals("<p>Fish oil</p>", shadowOf(a.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL.data)

        // Add to cart keeps the screen open and starts nothing.
        click(a, R.id.tv_add_to_cart)
        waitUntil("added") { snack(a) == "Added to cart" }
        assertEquals(mapOf("1002" to 1), backend.cart("LKM100001"))
        assertEquals(null, nextStarted())
        // Buy now adds one more unit, taking the quantity from 1 to 2, and only then opens the
        // cart.
        click(a, R.id.tv_buy_now)
        waitUntil("cart opened") { nextStarted()?.component?.className == CartActivity::class.java.name }
        assertEquals(mapOf("1002" to 2), backend.cart("LKM100001"))

        // Product 1004 is out of stock. Buy now is refused with a snackbar, opens nothing, and
        // leaves the cart as it was.
        val none = launch(ProductActivity::class.java, "ID" to "1004", "NAME" to "Vitamin C", "PRICE" to "299.00",
            "OLD_PRICE" to "349.00", "IMAGE" to "vitc.png", "DESC" to "")
        click(none, R.id.tv_buy_now)
        waitUntil("refusal") { snack(none) == "Out of stock" }
        assertEquals(null, nextStarted())
        assertEquals(mapOf("1002" to 2), backend.cart("LKM100001"))
    }
}
