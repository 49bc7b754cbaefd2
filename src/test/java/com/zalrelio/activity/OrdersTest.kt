/*
 * Checks that orders appear in My Orders with their details, and that the list's search filters by
 * status, payment type and from-date. The first test places an order through the cart, opens the
 * list from the main screen, and follows a row into the detail screen. The second test drives the
 * filters through a local search helper. Between searches it changes the seeded order's status in
 * the backend, which shows that each filter is applied by the request.
 */
package com.zalrelio.activity

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.zalrelio.AppTest
import com.zalrelio.R
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OrdersTest : AppTest() {

    private fun orders(a: android.app.Activity) = a.findViewById<RecyclerView>(R.id.recycler_view)

    @Test
    fun anOrderPlacedInTheCartShowsInMyOrdersAndItsDetail() {
        signIn()
        backend.cart("LKM100001")["1007"] = 1
        val cart = launch(CartActivity::class.java)
        // With one line of product 1007 in the cart, the two continues go to the delivery step and
        // then place the order.
        waitUntil("cart") { cart.productList.size == 1 }
        click(cart, R.id.tv_continue)
        click(cart, R.id.tv_continue)
        waitUntil("order placed") { cart.isFinishing }

        val list = openFromMain(R.id.btn_my_orders, MyOrdersActivity::class.java)
        // The two rows are the order the backend already held plus the new one, which is listed
        // first.
        waitUntil("orders") { orders(list).adapter!!.itemCount == 2 }
        val order = row(orders(list), 0)
        assertEquals(listOf("Order Id : ORD00002", "Amount : ₹ 293.82", "Name : Ravi Kumar",
            "Address : 12 MG Road, Camp, Pune, Maharashtra, 411001", "Status : Pending"),
            listOf(R.id.tv_order_id, R.id.tv_order_amount, R.id.tv_order_name, R.id.tv_order_address, R.id.tv_order_status)
                .map { order.text(it) })

        // Clicking a row passes the order number without its prefix as the ID extra.
        order.findViewById<View>(R.id.ll_order_item).performClick()
        val intent = nextStarted()!!
        assertEquals("2", intent.getStringExtra("ID"))
        val detail = Robolectric.buildActivity(MyOrderDetailActivity::class.java, intent).setup().get()
        waitUntil("order lines") { orders(detail).adapter!!.itemCount == 1 }
        val line = row(orders(detail), 0)
        assertEquals(listOf("Aloe Vera Gel", "Qty : 1", "Amount : ₹ 249.00", "CGST : 9", "Net Amount : ₹ 293.82"),
            listOf(R.id.tv_item_name, R.id.tv_item_qty, R.id.tv_item_amount, R.id.tv_item_cgst, R.id.tv_item_net_amount)
                .map { line.text(it) })
    }

    @Test
    fun ordersAreFilteredByStatusPaymentTypeAndDates() {
        signIn()
        val a = launch(MyOrdersActivity::class.java)
        val rv = orders(a)
        waitUntil("seed order") { rv.adapter!!.itemCount == 1 }
        // With the default position -1, search runs without touching a spinner. Otherwise it makes
        // the selection and idles the looper for 200 ms first. It returns the row count once the
        // reply has settled.
        fun search(spinner: Int = 0, position: Int = -1): Int {
            if (position >= 0) {
                a.findViewById<Spinner>(spinner).setSelection(position, false)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            }
            click(a, R.id.button_search)
            settle(a)
            return rv.adapter!!.itemCount
        }
        // Level position 1 selects a status that the seed order only gains further down, so
        // nothing matches and a toast says so.
        assertEquals(0, search(R.id.spinner_level, 1))
        assertEquals("No orders found", toast())
        backend.orders[0].status = "Approved"
        assertEquals(1, search())
        assertEquals("Status : Approved", row(rv, 0).text(R.id.tv_order_status))
        assertEquals(0, search(R.id.spinner_payment_type, 1))
        assertEquals(1, search(R.id.spinner_payment_type, 0))
        // A garbled reply leaves the generic failure toast.
        whileRepliesGarbled { search() }
        assertEquals(app.getString(R.string.request_failed), toast())
        val today = LocalDate.now()
        // A from-date of today, typed as day/month/year without padding, leaves the seed order
        // out.
        type(a, R.id.from_date, "${today.dayOfMonth}/${today.monthValue}/${today.year}")
        assertEquals(0, search())
    }
}
