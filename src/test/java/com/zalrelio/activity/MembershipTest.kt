/*
 * Checks the package upgrade and member activation screens. Each test signs in as a given member
 * and waits for the spinners to load. It then submits step by step, so every missing field
 * produces its own message before the backend is called. Backend refusals arrive as snackbars,
 * which are read by walking the window's view tree. Successes show a toast and close the screen,
 * and the final asserts read the backend to confirm what was recorded.
 */
package com.zalrelio.activity

import android.app.Activity
import android.support.design.widget.Snackbar
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import com.zalrelio.AppTest
import com.zalrelio.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MembershipTest : AppTest() {

    /** The text of the snackbar shown on the screen, if any. */
    private fun snack(v: View): String? = when {
        v is Snackbar.SnackbarLayout -> v.findViewById<TextView>(android.support.design.R.id.snackbar_text).text.toString()
        // Searches the children depth first and returns the first snackbar found. A tree without a
        // snackbar gives null.
        v is ViewGroup -> (0 until v.childCount).mapNotNull { snack(v.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    @Test
    fun packageUpgradeRequestIsRecorded() {
        signIn("LKM100002")
        val a = launch(PackageUpgradeRequestActivity::class.java)
        waitUntil("packages") { items(a, R.id.spinner_package).size == 3 }
        assertEquals(listOf("Select Package", "Silver", "Gold"), items(a, R.id.spinner_package))
        assertEquals("Silver", text(a, R.id.et_current_package))
        assertEquals("LKM100002", text(a, R.id.et_member_id))
        submitFor(a, "Please select a package.")
        // Position 2 is Gold, which the backend records as package id 3.
        select(a, R.id.spinner_package, 2)
        submitFor(a, "Please enter the password.")
        type(a, R.id.et_password, "wrong")
        click(a, R.id.tv_submit)
        // The backend refuses a wrong password with a snackbar, and the screen stays open.
        waitUntil("refusal") { snack(a.window.decorView) == "Current password is incorrect" }
        type(a, R.id.et_password, "pass123")
        click(a, R.id.tv_submit)
        waitForToast("Upgrade request to Gold submitted")
        assertTrue(a.isFinishing)
        assertEquals(listOf("LKM100002" to "3"), backend.packageRequests.map { it.memberId to it.packageId })
    }

    @Test
    fun memberActivationClosesForAnInactiveMember() {
        signIn("LKM100003")
        val a = launch(MemberActivationActivity::class.java)
        // For an inactive signed-in member the screen shows a toast and closes without loading.
        waitForToast("Your id is not active")
        assertTrue(a.isFinishing)
    }

    @Test
    fun memberActivationUsesThePinForTheTypedMember() {
        signIn()
        val a = launch(MemberActivationActivity::class.java)
        waitUntil("packages") { items(a, R.id.spinner_package).size == 3 }
        assertEquals(listOf("Select Package", "Silver", "Gold"), items(a, R.id.spinner_package))
        submitFor(a, "Please select a package.")
        select(a, R.id.spinner_package, 1)
        waitUntil("products") { items(a, R.id.spinner_product).size == 2 }
        assertEquals(listOf("Select Product", "Silver Wellness Kit"), items(a, R.id.spinner_product))
        submitFor(a, "Please select a product.")
        select(a, R.id.spinner_product, 1)
        submitFor(a, "Please select how the product is delivered.")
        select(a, R.id.spinner_deliver_by, 2)
        submitFor(a, "Please enter the pincode.")
        type(a, R.id.et_pin_number, "4827163950")
        submitFor(a, "Please enter the member id.")
        type(a, R.id.et_member_id, "LKM100003")
        // Typing a full member id looks up the member's name. Editing it to a shorter id clears
        // the name at once.
        waitUntil("member name") { text(a, R.id.et_member_name) == "Amit Patel" }
        type(a, R.id.et_member_id, "LKM10000")
        assertEquals("", text(a, R.id.et_member_name))
        click(a, R.id.tv_submit)
        // Submitting with the shortened id is refused as invalid.
        waitUntil("refusal") { snack(a.window.decorView) == "Invalid member id" }
        type(a, R.id.et_member_id, "LKM100003")
        click(a, R.id.tv_submit)
        waitForToast("Activated with Silver (Silver Wellness Kit)")
        assertTrue(a.isFinishing)
        // The pin becomes used and is tied to the activated member, who gets Silver's package id
        // 2. The signed-in member keeps package id 3.
        val pin = backend.pins.first { it.id == "1" }
        assertEquals(listOf("Used", "LKM100003"), listOf(pin.status, pin.forMemberId))
        assertEquals("2", backend.member("LKM100003")!!.packageId)
        assertEquals("3", backend.member("LKM100001")!!.packageId)
    }
}
