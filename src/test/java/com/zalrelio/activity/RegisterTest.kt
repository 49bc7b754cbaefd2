/*
 * Tests registration opened from the login screen. A complete form adds a member under the sponsor
 * and stores the new login. Each missing field is named in the order the screen checks it, and
 * backend refusals are shown without adding a member. fill drives the form as a list of message
 * and action pairs, so the same walk serves a plain fill and a field-by-field check.
 */
package com.zalrelio.activity

import android.content.DialogInterface
import android.widget.Spinner
import com.zalrelio.AppTest
import com.zalrelio.R
import com.zalrelio.util.AppConstant
import kotlinx.android.synthetic.main.activity_register.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog

class RegisterTest : AppTest() {

    /** Opens the screen from LoginActivity and waits for the states (and the default sponsor's name). */
    private fun openFromLogin(): RegisterPlatinumActivity {
        // Starting from login checks the register link's intent, and the screen is then built from
        // that very intent.
        click(launch(LoginActivity::class.java), R.id.tv_register)
        val intent = nextStarted()!!
        assertEquals(RegisterPlatinumActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(RegisterPlatinumActivity::class.java, intent).setup().get()
        // Four state entries and a non-empty sponsor name mean both startup loads have finished.
        waitUntil("states") { screen.spinner_state.count == 4 && screen.tv_sponsor_name.text.isNotEmpty() }
        assertEquals("Ravi Kumar", screen.tv_sponsor_name.text.toString())
        return screen
    }

    /** Selects as a user does: the screen hears of it once, at the next layout. */
    private fun choose(spinner: Spinner, position: Int, until: () -> Boolean) {
        spinner.setSelection(position, false)
        waitUntil("selection", condition = until)
    }

    /** Fills the form field by field in the order the screen checks them (PAN right after the sponsor);
     *  with [check], submitting before each step shows the message of the field still missing. */
    private fun fill(screen: RegisterPlatinumActivity, check: Boolean, sponsor: String = "LKM100002", mobile: String = "9000000001") {
        // Each message is the one expected while the field its action fills is still unfilled, so
        // message n is checked before action n runs. Two fields appear twice. A nine-digit mobile
        // first draws the invalid-mobile message, and a confirm password one character short draws
        // the mismatch message.
        val steps = listOf<Pair<Any, () -> Unit>>(
            R.string.sponser_empty_error_message to { screen.et_sponser_id.setText(sponsor) },
            R.string.empty_pan_error_message to { screen.et_pan_no.setText("ABCDE1234F") },
            R.string.name_empty_error_message to { screen.et_full_name.setText("Neha Rao") },
            R.string.email_error_message to { screen.et_email.setText("neha@example.com") },
            R.string.empty_mobile_error_message to { screen.et_mobile.setText("900000000") },
            R.string.invalid_mobile_error_message to { screen.et_mobile.setText(mobile) },
            R.string.empty_address_error_message to { screen.et_address.setText("1 MG Road") },
            R.string.empty_city_error_message to { screen.et_city.setText("Pune") },
            R.string.empty_state_error_message to { choose(screen.spinner_state, 1) { screen.spinner_district.count == 3 } },
            R.string.empty_district_error_message to {
                // The district position is tied to a known name, so a changed list fails here
                // rather than later with the wrong city id.
                assertEquals("Nagpur", screen.spinner_district.getItemAtPosition(2).toString())
                // Position 2 of this state's districts has id 12, which both the new member and
                // the stored city id carry.
                choose(screen.spinner_district, 2) { screen.district == "12" }
            },
            R.string.empty_pincode_error_message to { screen.et_pin_code.setText("411001") },
            R.string.empty_gender_error_message to { screen.rb_female.isChecked = true },
            R.string.empty_dob_error_message to { screen.et_dob.setText("5/31/1990") },
            R.string.empty_password_error_message to { screen.et_password.setText("neha123") },
            R.string.empty_confirm_password_error_message to { screen.et_confirm_password.setText("neha12") },
            R.string.no_match_pass_reg_error_message to { screen.et_confirm_password.setText("neha123") },
            "You are not more than 18 year old !!" to { screen.cb_18_year.isChecked = true },
            "Please select terms and condition !!" to { screen.cb_agree_term.isChecked = true })
        // The screen fills in a sponsor id by itself, so it is cleared to make the sponsor message
        // come first.
        if (check) screen.et_sponser_id.setText("")
        for ((message, step) in steps) {
            if (check) {
                click(screen, R.id.tv_request)
                // Messages are either resource ids or literal text the screen shows, hence the Int
                // check.
                assertEquals(if (message is Int) app.getString(message) else message, toast())
            }
            step()
        }
        // Any sponsor other than LKM100001 triggers a new name lookup, which is awaited here; the
        // right leg is chosen only after it.
        if (sponsor != "LKM100001") {
            waitUntil("sponsor name") { screen.tv_sponsor_name.text.isNotEmpty() }
            screen.rb_right.isChecked = true
        }
    }

    @Test
    fun completeFormAddsTheMemberAndOpensMain() {
        val screen = openFromLogin()
        fill(screen, check = false)
        assertEquals("Priya Sharma", screen.tv_sponsor_name.text.toString())
        val before = backend.members.size
        click(screen, R.id.tv_request)
        // The dialog appears only after the backend accepts the member, so the member count is
        // checked once the dialog exists.
        waitUntil("dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(before + 1, backend.members.size)
        // The new member is looked up by mobile number.
        val member = backend.member("9000000001")!!
        assertEquals("Neha Rao", member.name)
        assertEquals("LKM100002", member.sponsorId)
        assertEquals("LKM100005", member.parentId)  // the right leg below the sponsor
        assertEquals(listOf(1, 12, "neha123", "5/31/1990"), listOf(member.stateId, member.cityId, member.password, member.dob))
        // Confirming the dialog stores the login and opens the main screen. The preference write
        // comes after the click, so it is awaited.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("stored") { pref(AppConstant.USER_ID) != null }
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertEquals(member.id, pref(AppConstant.USER_ID))
        assertEquals("9000000001", pref(AppConstant.MOBILE))
        assertEquals("neha123", pref(AppConstant.PASSWORD))
        assertEquals("12", pref(AppConstant.CITY_ID))
        assertEquals(localAddress(), pref(AppConstant.IPADDRESS))
    }

    @Test
    fun eachMissingFieldIsNamedInTurn() {
        val screen = openFromLogin()
        fill(screen, check = true)
        // The walk ends with the last action and never submits, so the member count stays at 6,
        // the count before registering.
        assertEquals(6, backend.members.size)
    }

    @Test
    fun refusalsOfTheStandInAreShown() {
        val screen = openFromLogin()
        // An unknown sponsor id is refused as soon as it is typed, without pressing submit.
        screen.et_sponser_id.setText("LKM999999")
        waitForToast("Invalid sponsor id")
        // With LKM100001 as sponsor the name wait and leg choice are skipped. The mobile given
        // already belongs to a member.
        fill(screen, check = false, sponsor = "LKM100001", mobile = "9876543211")
        click(screen, R.id.tv_request)
        waitForToast("Mobile number is already registered")
        // The refusal brings no success dialog and no new member.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(6, backend.members.size)
    }
}
