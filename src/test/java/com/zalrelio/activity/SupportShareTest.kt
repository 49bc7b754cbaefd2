/*
 * Robolectric tests of the support and share screens. A support ticket is recorded and its screen
 * closes, while blank fields or a refused request keep the screen open. The share screen shows the
 * referral text and sends it through a chooser.
 */
package com.zalrelio.activity

import android.content.Intent
import com.zalrelio.AppTest
import com.zalrelio.R
import com.zalrelio.util.AppConstant
import kotlinx.android.synthetic.main.activity_share_earn.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SupportShareTest : AppTest() {

    @Test
    fun ticketIsRecordedAndTheScreenCloses() {
        signIn()
        val a = openFromMain(R.id.btn_support, SupportActivity::class.java)
        type(a, R.id.tie_subject, "Payout late")
        type(a, R.id.tie_discription, "My payout has not arrived")
        click(a, R.id.tv_submit)
        waitUntil("screen closes") { a.isFinishing }
        val t = backend.tickets.single()
        // The ticket carries the member id from preferences plus the typed subject and
        // description.
        assertEquals(listOf("LKM100001", "Payout late", "My payout has not arrived"), listOf(t.memberId, t.subject, t.description))
    }

    @Test
    fun blankFieldsAndRefusalsKeepTheScreen() {
        signIn()
        // A wrong saved password makes the backend refuse the ticket with an invalid-credentials
        // message.
        app.getSharedPreferences(AppConstant.PREF_NAME, 0).edit().putString(AppConstant.PASSWORD, "wrong").commit()
        val a = launch(SupportActivity::class.java)
        // The local checks run before any request is sent: subject first, then description.
        click(a, R.id.tv_submit)
        assertEquals("Subject can not be blank.", toast())
        type(a, R.id.tie_subject, "Payout late")
        click(a, R.id.tv_submit)
        assertEquals("Description can not be blank.", toast())
        type(a, R.id.tie_discription, "My payout has not arrived")
        click(a, R.id.tv_submit)
        waitForToast("Invalid credentials")
        assertFalse(a.isFinishing)
        assertTrue(backend.tickets.isEmpty())
    }

    @Test
    fun shareShowsTheReferralTextAndInvitesThroughTheChooser() {
        signIn()
        val a = openFromMain(R.id.btn_share_earn, ShareEarnActivity::class.java)
        assertEquals("You can earn rewards by referring your friends to Zalrelio . Send them your referral code LKM100001",
            a.tv_refer_code.text.toString())
        click(a, R.id.btn_invite)
        val chooser = nextStarted()!!
        // The invite is an ACTION_CHOOSER whose EXTRA_INTENT is a plain-text ACTION_SEND. It
        // carries the referral message and a store link with the member id as referrer.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Join me on Zalrelio . Enter my code LKM100001 to earn rs. 1000 daily."))
        assertTrue(text, text.contains("id=com.zalrelio&referrer=LKM100001"))
    }
}
