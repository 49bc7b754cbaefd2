/*
 * Drives the cart, delivery address and order screens end to end against the backend that AppTest
 * provides. Each test clicks views and then checks both the screen text and the backend state.
 * Every test signs in and seeds the cart of member LKM100001 before opening CartActivity, because
 * the cart is read when the screen starts. Spinner changes go through choose, which idles the main
 * looper so selection callbacks and their requests finish before the next check. The address form
 * is built from the intent the cart started, and its result is handed back to the cart by hand.
 */
package com.zalrelio.activity

import android.app.Activity
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Spinner
import com.zalrelio.AppTest
import com.zalrelio.R
import com.zalrelio.pojo.AddressPojo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CartTest : AppTest() {

    /**
     * Selects without animation, then runs the main looper for 200 ms so that onItemSelected and
     * any request it posts complete before the caller reads the lists.
     */
    private fun choose(a: Activity, spinner: Int, position: Int) {
        a.findViewById<Spinner>(spinner).setSelection(position, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    /**
     * Settling after launch lets the first cart request fill productList before any row is read.
     */
    private fun openCart(): CartActivity {
        val cart = launch(CartActivity::class.java)
        settle(cart)
        return cart
    }

    @Test
    fun cartLinesChangeAndRemoveThenContinueWithANewAddressPlacesTheOrder() {
        signIn()
        // Seeding must come before openCart because the cart is loaded once at launch: product
        // 1001 with quantity 2 and product 1007 with quantity 1.
        backend.cart("LKM100001").putAll(mapOf("1001" to 2, "1007" to 1))
        val cart = openCart()
        val rv = cart.rv_cart_product()
        assertEquals(2, rv.adapter!!.itemCount)
        val first = row(rv, 0)
        assertEquals("Multivitamin Tablets", first.text(R.id.tv_product_name))
        // Figures for product 1001 at quantity 2: a total of 900.00 plus CGST 81.00 plus SGST
        // 81.00 gives the net 1062.00, with IGST zero.
        assertEquals(listOf("Net Amount ₹1062.00", "CGST : 81.00", "SGST : 81.00", "IGST : 0.00", "Total Amount : 900.00"),
            listOf(R.id.tv_offer_price, R.id.tv_cgst, R.id.tv_sgst, R.id.tv_igst, R.id.tv_total_amount).map { first.text(it) })
        assertEquals("Qty. 2", first.findViewById<Spinner>(R.id.spinner_qty).selectedItem)
        // Payable is the sum of every line's net amount: 1062.00 for this line plus 293.82 for the
        // 1007 line gives 1355.82.
        assertEquals("1355.82", text(cart, R.id.tv_amount_payable))

        // Spinner positions start at quantity 1, so position 2 asks for quantity 3.
        first.findViewById<Spinner>(R.id.spinner_qty).setSelection(2, false)
        // Waits for both the backend update and a reload that still holds two lines, so the row is
        // read only after the new figures arrive.
        waitUntil("quantity 3") { backend.cart("LKM100001")["1001"] == 3 && cart.productList.size == 2 }
        settle(cart)
        // The net amount scales with quantity: 1062.00 / 2 = 531.00 per unit, and 531.00 × 3 =
        // 1593.00.
        assertEquals("Net Amount ₹1593.00", row(rv, 0).text(R.id.tv_offer_price))
        row(rv, 1).findViewById<View>(R.id.tv_remove).performClick()
        waitUntil("line removed") { cart.productList.size == 1 }
        // Only the removed product leaves the backend cart, and 1001 keeps the quantity just set.
        assertEquals(mapOf("1001" to 3), backend.cart("LKM100001"))
        // The bottom total prints the raw double, so it shows 1593.0 and not two decimals.
        assertEquals("1593.0", text(cart, R.id.tv_bottom_total_amount))

        // The first continue only switches to the delivery step with the member's saved address,
        // and nothing is ordered yet.
        click(cart, R.id.tv_continue)
        assertEquals("Delivery", text(cart, R.id.header))
        assertEquals("Ravi Kumar", text(cart, R.id.tv_delivery_name))
        click(cart, R.id.tv_change_address)
        // Changing the address starts AddAddressActivity for a result. Building the form from that
        // same intent lets receiveResult below match the request.
        val request = nextStarted()!!
        val form = Robolectric.buildActivity(AddAddressActivity::class.java, request).setup().get()
        // Four entries are the placeholder row plus three states, so position 1 is the first real
        // state.
        waitUntil("states") { form.stateList.size == 4 }
        choose(form, R.id.spinner_state, 1)
        waitUntil("districts") { form.districtList.size == 3 }
        choose(form, R.id.spinner_district, 2)
        mapOf(R.id.et_name to "Asha Rao", R.id.et_mobile to "9876500000", R.id.et_email to "asha@example.com",
            R.id.et_address1 to "12 Lake View", R.id.et_address2 to "Near Park", R.id.et_pincode to "440001"
        ).forEach { (id, value) -> type(form, id, value) }
        click(form, R.id.tv_save)
        assertTrue(form.isFinishing)
        // The cart's delivery address changes only in its result handler, so the form's result is
        // delivered to it by hand.
        shadowOf(cart).receiveResult(request, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        assertEquals("Asha Rao", text(cart, R.id.tv_delivery_name))
        assertEquals("12 Lake View Near Park Nagpur Maharashtra India 440001", text(cart, R.id.tv_delivery_address))

        click(cart, R.id.tv_continue)
        // The second continue places the order. Its id follows the one order the backend already
        // holds.
        waitForToast("Order ORD00002 placed successfully")
        assertTrue(cart.isFinishing)
        val order = backend.orders.last()
        // The order carries the new address, and state id 1 and district id 12 come from the
        // spinner positions chosen above.
        assertEquals(listOf("Asha Rao", "9876500000", "12 Lake View", "440001", "1", "12", "Cash On Delivery"),
            listOf(order.shipName, order.shipMobile, order.shipAddress, order.shipPincode, order.shipStateId,
                order.shipDistrictId, order.paymentMode))
        assertEquals(listOf("1001" to 3), order.lines.map { it.productId to it.qty })
        assertTrue(backend.cart("LKM100001").isEmpty())
    }

    private fun CartActivity.rv_cart_product() = findViewById<RecyclerView>(R.id.rv_cart_product)

    @Test
    fun emptyCartShowsNoDataLargeQuantityStaysAndRefusalsKeepTheCart() {
        signIn()
        val empty = openCart()
        // With nothing in the cart, the no-data text is shown and the amount card, bottom bar and
        // list are hidden.
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.tv_no_data).visibility)
        listOf(R.id.cv_amount, R.id.bottomBar, R.id.rv_cart_product).forEach {
            assertEquals(View.GONE, empty.findViewById<View>(it).visibility)
        }

        backend.cart("LKM100001")["1003"] = 8
        val cart = openCart()
        val spinner = row(cart.rv_cart_product(), 0).findViewById<Spinner>(R.id.spinner_qty)
        // Idling lets the spinner's initial selection callback run. The checks below show that it
        // neither resets quantity 8 nor writes back to the backend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        settle(cart)
        assertEquals("Qty. 8", spinner.selectedItem)
        assertEquals(8, backend.cart("LKM100001")["1003"])

        // Stock is lowered below the 5 that position 4 asks for, so the backend refuses the change
        // and the cart keeps its single line.
        backend.products.getValue("1003").stock = 3
        spinner.setSelection(4, false)
        waitUntil("refusal") { snack(cart) == "Only 3 in stock" }
        assertEquals(1, cart.productList.size)
        // A stock of 5 still falls short of the 8 in the cart, so placing the order is refused
        // with an out-of-stock toast.
        backend.products.getValue("1003").stock = 5
        // The first click moves to the delivery step and the second tries to place the order.
        click(cart, R.id.tv_continue)
        click(cart, R.id.tv_continue)
        waitForToast("Protein Powder 500g is out of stock")
        assertFalse(cart.isFinishing)
        // No order is added beyond the one the backend already held, and the cart keeps quantity
        // 8.
        assertEquals(1, backend.orders.size)
        assertEquals(8, backend.cart("LKM100001")["1003"])
        // With garbled replies the order request fails with the generic message, and the screen
        // stays open.
        whileRepliesGarbled {
            click(cart, R.id.tv_continue)
            waitForToast(app.getString(R.string.request_failed))
        }
        assertFalse(cart.isFinishing)
    }

    @Test
    fun addressFormNamesEachMissingFieldInOrderAndReturnsTheAddress() {
        signIn()
        // While the backend is down, the form cannot load its states and reports the generic
        // failure.
        whileBackendDown {
            launch(AddAddressActivity::class.java)
            waitForToast(app.getString(R.string.request_failed))
        }
        val a = launch(AddAddressActivity::class.java)
        waitUntil("states") { a.stateList.size == 4 }
        assertEquals(listOf("Select State", "Maharashtra", "Gujarat", "Karnataka"), a.stateList.map { it.serviceTypeName })
        // Each step fills one more field and is paired with the error that save must report next,
        // so the list also fixes the order in which the form checks its fields.
        val steps = listOf<Pair<() -> Unit, Int>>(
            {} to R.string.empty_full_name_error_message,
            { type(a, R.id.et_name, "Asha Rao") } to R.string.empty_mobile_error_message,
            { type(a, R.id.et_mobile, "98765") } to R.string.invalid_mobile_error_message,
            { type(a, R.id.et_mobile, "9876500000") } to R.string.empty_email_error_message,
            { type(a, R.id.et_email, "asha@example.com") } to R.string.empty_state_error_message,
            {
                choose(a, R.id.spinner_state, 1)
                waitUntil("districts") { a.districtList.map { it.serviceTypeName } == listOf("Select District", "Pune", "Nagpur") }
            } to R.string.empty_city_error_message,
            { choose(a, R.id.spinner_district, 1) } to R.string.empty_address1_error_message,
            { type(a, R.id.et_address1, "12 Lake View") } to R.string.empty_zip_error_message,
            {
                // Switching to the second state after the pincode is typed reloads the districts
                // and drops the district picked before, so save again reports the missing city.
                type(a, R.id.et_pincode, "380001")
                choose(a, R.id.spinner_state, 2)
                waitUntil("districts") { a.districtList.size == 3 && a.districtList[1].serviceTypeName == "Ahmedabad" }
            } to R.string.empty_city_error_message)
        // Every failed save shows a toast and keeps the form open until all fields pass.
        for ((step, message) in steps) {
            step()
            click(a, R.id.tv_save)
            assertEquals(app.getString(message), toast())
            assertFalse(a.isFinishing)
        }
        choose(a, R.id.spinner_district, 1)
        click(a, R.id.tv_save)
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // The saved address comes back as a parcelable extra. The expected value holds the
        // signed-in member id and the state and district ids 2 and 21 that follow from the
        // positions chosen.
        val address = shadowOf(a).resultIntent.getParcelableExtra<AddressPojo>(AddAddressActivity.EXTRA_ADD_ADDRESS)!!
        assertEquals(AddressPojo("", "LKM100001", "asha@example.com", "Asha Rao", "Ahmedabad", "Gujarat", "380001",
            "9876500000", "India", "12 Lake View", "", "2", "21"), address)
    }
}
