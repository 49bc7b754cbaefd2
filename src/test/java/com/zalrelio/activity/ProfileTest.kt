/*
 * Tests the profile screen: loading a member into the form, stopping on a wrong stored password,
 * validating each field in order, and saving changes that a second load shows again. The bank,
 * state and district spinners fill one after another, and the district is chosen last. That is why
 * openProfile waits for the district before any test reads or changes the form. Changing the state
 * reloads the district list, so tests wait for the new list before choosing a district.
 */
package com.zalrelio.activity

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.zalrelio.AppTest
import com.zalrelio.R
import com.zalrelio.util.AppConstant
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import kotlinx.android.synthetic.main.activity_profile.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ProfileTest : AppTest() {

    /** Opens the profile from the main screen and waits until the chain has selected the district. */
    private fun openProfile(): ProfileActivity {
        val a = openFromMain(R.id.btn_profile, ProfileActivity::class.java)
        waitUntil("district selected") { a.district != "" }
        return a
    }

    /**
     * Reads the entry shown, so tests compare names rather than positions.
     */
    private fun selected(s: Spinner) = s.selectedItem.toString()

    @Test
    fun loadFillsTheFormWithBankStateDistrictAndSponsor() {
        // Loading the second member means the sponsor fields show a different member, LKM100001.
        signIn("LKM100002")
        val a = openProfile()
        assertEquals("LKM100001", a.tie_sponser_id.text.toString())
        assertEquals("Ravi Kumar", a.tie_sponser_name.text.toString())
        assertEquals("Priya Sharma", a.tie_name.text.toString())
        assertEquals("9876543211", a.tie_mobile.text.toString())
        assertEquals("HDFC Bank", selected(a.spinner_bank))
        assertEquals("Maharashtra", selected(a.spinner_state))
        assertEquals("Nagpur", selected(a.spinner_district))
    }

    @Test
    fun wrongPasswordStopsTheLoadWithTheReasonAndStatesStillListTheirDistricts() {
        signIn()
        // The stored password is overwritten before launch, so the screen's own load sends the
        // wrong one. commit writes synchronously, so the value is in place before the screen reads
        // it.
        app.getSharedPreferences(AppConstant.PREF_NAME, 0).edit().putString(AppConstant.PASSWORD, "wrong").commit()
        val a = launch(ProfileActivity::class.java)
        waitForToast("Invalid credentials")
        // The profile fields stay empty, yet the states still load: four entries, with nothing
        // chosen at position 0.
        assertEquals("", a.tie_name.text.toString())
        assertEquals(4, a.stateList.size)
        assertEquals(0, a.spinner_state.selectedItemPosition)
        // Choosing a state still fetches its districts. The last toast is still the credential
        // refusal, so the district load adds no message of its own.
        select(a, R.id.spinner_state, 1)
        waitUntil("districts") { a.districtList.size == 3 }
        assertEquals("Invalid credentials", toast())
    }

    @Test
    fun eachMissingFieldShowsItsMessageInTheScreensOrder() {
        signIn()
        val a = openProfile()
        val order = listOf(
            R.id.tie_care_of_name to R.string.empty_care_of_error_message,
            R.id.tie_dob to R.string.empty_dob_error_message,
            R.id.tie_adhar_no to R.string.empty_aadhar_error_message,
            R.id.tie_name to R.string.name_empty_error_message,
            R.id.spinner_bank to R.string.empty_bank_error_message,
            R.id.tie_account_no to R.string.empty_account_no_error_message,
            R.id.tie_ifsc_code to R.string.empty_ifsc_error_message,
            R.id.tie_branch to R.string.empty_branch_error_message,
            R.id.tie_nominee_name to R.string.empty_nominee_name_error_message,
            R.id.tie_relation to R.string.empty_nominee_relation_error_message,
            R.id.tie_nominee_dob to R.string.empty_nominee_dob_error_message,
            R.id.tie_age to R.string.empty_nominee_age_error_message,
            R.id.spinner_state to R.string.empty_state_error_message,
            R.id.spinner_district to R.string.empty_district_error_message,
            R.id.tie_address to R.string.empty_address_error_message,
            R.id.tie_pan_number to R.string.empty_pan_error_message,
            R.id.tie_mobile to R.string.empty_mobile_error_message,
            R.id.tie_email to R.string.email_error_message)
        // Emptied from the last field back to the first: each time the newly emptied field's message wins.
        for ((id, message) in order.reversed()) {
            val v = a.findViewById<View>(id)
            // A spinner is emptied by returning to position 0, a text field by clearing it.
            if (v is Spinner) v.setSelection(0) else (v as TextView).text = ""
            // Submit is clicked inside the wait, so it is pressed again until the expected message
            // shows. The fields emptied earlier come later in the order, and the screen names the
            // first missing field, so they cannot hide this one.
            waitUntil(a.getString(message)) { click(a, R.id.tv_submit); toast() == a.getString(message) }
        }
        // No submission succeeded: the screen stays open and the stored name is unchanged.
        assertFalse(a.isFinishing)
        assertEquals("Ravi Kumar", backend.member("LKM100001")!!.name)
    }

    @Test
    fun changedProfileIsSavedAndComesBackOnTheNextLoad() {
        signIn()
        val a = openProfile()
        // This number belongs to another member, so the backend refuses the save and the screen
        // stays open.
        a.tie_mobile.setText("9876543211")
        click(a, R.id.tv_submit)
        waitForToast("Mobile number is already registered")
        assertFalse(a.isFinishing)

        a.tie_mobile.setText("9000000001")
        a.tie_name.setText("Ravi K")
        for ((field, day) in listOf(a.tie_dob to 5, a.tie_nominee_dob to 9)) {
            field.performClick()
            // The picker opens asynchronously, so its fragment is waited for before onDateSet is
            // called on it.
            waitUntil("date picker") { a.fragmentManager.findFragmentByTag(a.DATEPICKER_TAG) != null }
            val picker = a.fragmentManager.findFragmentByTag(a.DATEPICKER_TAG) as DatePickerDialog
            // Month 0 is the first month, so days 5 and 9 are saved with the month 1 after the
            // day, as asserted below.
            a.onDateSet(picker, 2001, 0, day)
            // Dismissing the picker leaves the tag free for the next field's picker.
            picker.dismiss()
        }
        // The selection is made without animation, and the screen only learns of it later; hence
        // the wait for bankId and district below.
        a.spinner_bank.setSelection(3, false)
        a.spinner_state.setSelection(2, false)
        // Selecting the state reloads the districts. Position 2 can only be chosen once the new
        // list of three is in.
        waitUntil("Gujarat's districts") { a.districtList.size == 3 }
        a.spinner_district.setSelection(2, false)
        // Bank position 3 maps to id 3, and district position 2 in this list to id 22.
        waitUntil("Surat chosen") { a.district == "22" && a.bankId == "3" }
        click(a, R.id.tv_submit)
        waitForToast("Profile updated successfully")
        assertEquals(true, a.isFinishing)
        val m = backend.member("LKM100001")!!
        // Ids are saved as numbers, and dates in the form the picker wrote them.
        assertEquals(listOf("Ravi K", "9000000001", 3, 2, 22, "5/1/2001", "9/1/2001"),
            listOf(m.name, m.mobile, m.bankId, m.stateId, m.cityId, m.dob, m.nomineeDob))

        // A fresh screen loads from the backend, so this shows the save was stored rather than the
        // old form being reused.
        val again = openProfile()
        assertEquals("Ravi K", again.tie_name.text.toString())
        assertEquals("ICICI Bank", selected(again.spinner_bank))
        assertEquals("Gujarat", selected(again.spinner_state))
        assertEquals("Surat", selected(again.spinner_district))
    }
}
