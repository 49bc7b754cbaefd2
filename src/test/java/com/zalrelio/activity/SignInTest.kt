/*
 * Robolectric tests of the sign-in path: from the welcome screen to login, login's input checks,
 * and the OTP screen. The OTP screen sends a code when it opens. On a matching code it stores the
 * member in shared preferences and opens MainActivity. Codes are read from the backend's loginOtps
 * map, which shows both what was issued and whether it has been used.
 */
package com.zalrelio.activity

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import com.zalrelio.AppTest
import com.zalrelio.R
import com.zalrelio.util.AppConstant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class SignInTest : AppTest() {

    /**
     * Asserts that the intent targets type, then builds and sets up that activity from the same
     * intent, so the next screen runs with the extras the previous one set.
     */
    private fun <T : android.app.Activity> open(type: Class<T>, intent: Intent?): T {
        assertEquals(type.name, intent!!.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Welcome -> Login -> OtpActivity with the typed mobile and password. */
    @Test
    fun welcomeLeadsToLoginWhichOpensOtp() {
        click(launch(WelcomeActivity::class.java), R.id.btn_get_started)
        val login = open(LoginActivity::class.java, nextStarted())
        type(login, R.id.et_mobile, "9876543210")
        type(login, R.id.et_password, "abc12!")
        click(login, R.id.btn_login)
        val otp = nextStarted()!!
        assertEquals(OtpActivity::class.java.name, otp.component!!.className)
        // "From" tells the OTP screen which screen opened it.
        assertEquals("LoginActivity", otp.getStringExtra("From"))
        assertEquals("9876543210", otp.getStringExtra("Mobile"))
        assertEquals("abc12!", otp.getStringExtra("Password"))
    }

    @Test
    fun loginRejectsEmptyOrShortMobileAndEmptyPassword() {
        val login = launch(LoginActivity::class.java)
        // Each case fixes the previous field's error, so the checks run in order: empty mobile, a
        // nine-digit mobile, then a valid mobile with no password. None of them may start an
        // activity.
        for ((mobile, message) in listOf("" to R.string.empty_mobile_error_message,
                "987654321" to R.string.invalid_mobile_error_message, "9876543210" to R.string.empty_password_error_message)) {
            type(login, R.id.et_mobile, mobile)
            click(login, R.id.btn_login)
            assertEquals(app.getString(message), toast())
        }
        assertNull(nextStarted())
    }

    /**
     * Opens the OTP screen as login would, then waits for the code-sent toast, so loginOtps holds
     * the code before the test types anything.
     */
    private fun otpScreen(): OtpActivity {
        val otp = launch(OtpActivity::class.java, "From" to "LoginActivity", "Mobile" to "9876543210", "Password" to "abc12!")
        waitForToast("OTP sent to your registered mobile number")
        return otp
    }

    /** The OTP asked for on opening signs the member in: prefs hold the member, MainActivity opens. */
    @Test
    fun rightOtpSignsInAndOpensMain() {
        // a phone that allows the phone state but has no IMEI
        shadowOf(app as Application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val otp = otpScreen()
        type(otp, R.id.et_otp, backend.loginOtps.getValue("LKM100001"))
        click(otp, R.id.btn_submit)
        // Waiting for the OTP screen to finish keeps the preference checks after the reply has
        // been handled.
        waitUntil("main") { otp.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertNull("the OTP was checked and used", backend.loginOtps["LKM100001"])
        assertEquals("LKM100001", pref(AppConstant.USER_ID))
        assertEquals("Ravi Kumar", pref(AppConstant.NAME))
        assertEquals("Ravi", pref(AppConstant.First_Name))
        assertEquals("9876543210", pref(AppConstant.MOBILE))
        // The stored balance is the wallet balance formatted with two decimals.
        assertEquals(String.format("%.2f", backend.ewallet("LKM100001").balance), pref(AppConstant.BALANCE))
        assertEquals("abc12!", pref(AppConstant.PASSWORD))
        assertEquals("3", pref(AppConstant.PACKAGE_ID))
        assertEquals("", pref(AppConstant.PICTURE))
        // With no IMEI available, the preference is stored as empty.
        assertEquals("", pref(AppConstant.IMEIid))
        assertEquals(localAddress(), pref(AppConstant.IPADDRESS))
    }

    @Test
    fun phoneStateRefusedForGoodIsNotAskedForAgain() {
        val otp = otpScreen()
        // A denial reported through onRequestPermissionsResult must show no rationale dialog, only
        // the not-granted toast.
        otp.onRequestPermissionsResult(0, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(app.getString(R.string.permissions_not_granted_read_phone_state), toast())
    }

    @Test
    fun emptyOrWrongOtpIsRefusedAndResendAsksAgain() {
        val otp = otpScreen()
        click(otp, R.id.btn_submit)
        assertEquals(app.getString(R.string.empty_otp_error_message), toast())

        val sent = backend.loginOtps.getValue("LKM100001")
        // Picks whichever of the two constants differs from the code sent, so the typed OTP never
        // matches.
        type(otp, R.id.et_otp, if (sent == "111111") "222222" else "111111")
        click(otp, R.id.btn_submit)
        waitForToast("Invalid OTP")
        assertNull(pref(AppConstant.USER_ID))
        assertFalse(otp.isFinishing)

        // Clearing the map first makes the wait below prove that resend issued a fresh code.
        backend.loginOtps.clear()
        click(otp, R.id.tv_resend_otp)
        waitUntil("new OTP") { backend.loginOtps["LKM100001"] != null }
    }
}
