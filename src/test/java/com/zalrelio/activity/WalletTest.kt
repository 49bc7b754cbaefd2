/*
 * Robolectric tests of the wallet screens: fund transfer with its OTP dialog, withdrawal requests
 * and their report, and adding money through an external checkout. Each flow is checked against
 * the backend's balances and records, which the test expects to change only once the backend
 * accepts a request. Transfer OTPs are read from the backend's walletOtps map, which holds the
 * code issued for each member.
 */
package com.zalrelio.activity

import android.app.Application
import android.support.v7.widget.RecyclerView
import android.widget.Spinner
import android.widget.TextView
import com.zalrelio.AppTest
import com.zalrelio.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class WalletTest : AppTest() {

    /**
     * Reads the member's current e-wallet balance from the backend.
     */
    private fun balance(id: String) = backend.ewallet(id).balance

    /** Types [otp] into the OTP dialog the screen shows and taps OK. */
    private fun answerOtp(otp: String) {
        // The dialog must be showing before the code is typed, and tapping OK must dismiss it.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.tie_otp).setText(otp)
        dialog.findViewById<TextView>(R.id.tv_ok).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun fundTransferWithTheRightOtpMovesTheBalance() {
        signIn()
        val a = openFromMain(R.id.btn_fund_transfer, FundTransferActivity::class.java)
        settle(a)
        val spinner = a.findViewById<Spinner>(R.id.spinner_wallet)
        // Position 0 is a placeholder entry; the two wallets follow it.
        assertEquals(listOf("Select Wallet", "E-Wallet", "Pin Wallet"), (0 until spinner.count).map { "${spinner.getItemAtPosition(it)}" })
        spinner.setSelection(1)
        // Choosing the e-wallet loads its balance asynchronously, shown with two decimals.
        waitUntil("balance") { text(a, R.id.tie_current_balance) == "5632.50" }
        type(a, R.id.tie_to_member_id, "LKM100002")
        type(a, R.id.tie_amount, "100")

        // a wrong OTP is refused with the stand-in's error and moves nothing
        click(a, R.id.tv_submit)
        settle(a)
        assertEquals("OTP sent to your registered mobile number", toast())
        // Any six digits other than the code that was issued.
        answerOtp("000000".takeIf { it != backend.walletOtps["LKM100001"] } ?: "111111")
        settle(a)
        assertEquals("Invalid OTP", toast())
        assertFalse(a.isFinishing)
        assertEquals(5632.5, balance("LKM100001"), 0.001)

        // A fresh submit asks for a new OTP, which is then answered correctly.
        click(a, R.id.tv_submit)
        settle(a)
        answerOtp(backend.walletOtps["LKM100001"]!!)
        waitUntil("screen closes") { a.isFinishing }
        assertEquals("Rs. 100.00 transferred to Priya Sharma (LKM100002)", toast())
        // The sender's balance is 5632.50 − 100 = 5532.50, and the recipient's rises by 100 to
        // 1100.
        assertEquals(5532.5, balance("LKM100001"), 0.001)
        assertEquals(1100.0, balance("LKM100002"), 0.001)
    }

    @Test
    fun fundTransferAsksForWalletMemberAndAmountInOrder() {
        signIn()
        val a = launch(FundTransferActivity::class.java)
        settle(a)
        // The checks stop at the first missing field, in a fixed order: wallet, then member id,
        // then amount. No OTP is requested while any field is missing.
        click(a, R.id.tv_submit)
        assertEquals(app.getString(R.string.empty_wallet_error_message), toast())
        a.findViewById<Spinner>(R.id.spinner_wallet).setSelection(2)
        waitUntil("pin wallet balance") { text(a, R.id.tie_current_balance) == "7000.00" }
        click(a, R.id.tv_submit)
        assertEquals(app.getString(R.string.empty_to_member_id_error_message), toast())
        type(a, R.id.tie_to_member_id, "LKM100002")
        click(a, R.id.tv_submit)
        assertEquals(app.getString(R.string.empty_amount_message), toast())
        assertTrue(backend.walletOtps.isEmpty())
        // going back to the placeholder clears the chosen wallet
        a.findViewById<Spinner>(R.id.spinner_wallet).setSelection(0)
        // An empty balance field shows the wallet choice was cleared, so a later submit with an
        // amount is refused on the wallet again.
        waitUntil("cleared") { text(a, R.id.tie_current_balance) == "" }
        type(a, R.id.tie_amount, "10")
        click(a, R.id.tv_submit)
        assertEquals(app.getString(R.string.empty_wallet_error_message), toast())
    }

    @Test
    fun withdrawalIsRecordedAndShowsInTheReport() {
        signIn()
        val a = launch(WithdrawalRequestActivity::class.java)
        waitUntil("balance") { text(a, R.id.et_balance) == "5632.50" }
        type(a, R.id.et_amount, "300")
        // settle lets the submit reply land before the toast and the records are read.
        click(a, R.id.tv_submit)
        settle(a)
        assertEquals("Withdrawal request of Rs. 300.00 submitted", toast())
        val w = backend.withdrawals.last()
        assertEquals(listOf("LKM100001", 300.0, "Pending"), listOf(w.memberId, w.amount, w.status))
        // The amount is taken from the e-wallet when the request is made (5632.50 − 300 =
        // 5332.50), while the request itself stays Pending.
        assertEquals(5332.5, balance("LKM100001"), 0.001)

        // With this METHOD extra, MyTeamActivity shows the withdrawal report.
        val report = launch(MyTeamActivity::class.java, "METHOD" to "GetWithdrawlRequestList", "TYPE" to "")
        settle(report)
        val rv = report.findViewById<RecyclerView>(R.id.recycler_view)
        // Measuring and laying out the list makes the RecyclerView create its first row holder,
        // which findViewHolderForAdapterPosition needs.
        rv.measure(0, 0)
        rv.layout(0, 0, 1080, 1920)
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Amount : 300.00", row.findViewById<TextView>(R.id.tv_slot_2).text.toString())
        assertEquals("Status : Pending", row.findViewById<TextView>(R.id.tv_slot_8).text.toString())
    }

    @Test
    fun withdrawalRefusesEmptyZeroAndTooLargeAmounts() {
        signIn()
        val a = launch(WithdrawalRequestActivity::class.java)
        // Any balance text means the screen has loaded before the checks start.
        waitUntil("balance") { text(a, R.id.et_balance) != "" }
        click(a, R.id.tv_submit)
        assertEquals(app.getString(R.string.empty_amount_message), toast())
        type(a, R.id.et_amount, "0")
        click(a, R.id.tv_submit)
        assertEquals(app.getString(R.string.amount_zero_message), toast())
        // 99999 exceeds the balance. The backend refuses it with a snackbar, and the count stays
        // at two, so no record is added.
        type(a, R.id.et_amount, "99999")
        click(a, R.id.tv_submit)
        settle(a)
        assertEquals("Insufficient balance", snack(a))
        assertEquals(2, backend.withdrawals.size)
    }

    @Test
    fun addMoneyOpensCheckoutAndAddsTheFundOnlyOnPayment() {
        signIn()
        val a = launch(AddMoneyActivity::class.java)
        // An empty or lone-dot amount gives the zero-amount message and opens nothing.
        for (amount in listOf("", ".")) {
            type(a, R.id.et_amount, amount)
            click(a, R.id.tv_submit)
            assertEquals(app.getString(R.string.amount_zero_message), toast())
        }
        assertEquals(null, nextStarted())

        type(a, R.id.et_amount, "250")
        click(a, R.id.tv_submit)
        waitUntil("checkout") { shadowOf(app as Application).peekNextStartedActivity() != null }
        val checkout = nextStarted()!!
        assertEquals("com.razorpay.CheckoutActivity", checkout.component!!.className)
        // The checkout OPTIONS amount is the typed 250 multiplied by 100.
        assertEquals(25000.0, JSONObject(checkout.getStringExtra("OPTIONS")!!).getDouble("amount"), 0.001)
        // Allows time for any stray background work, then runs a wait that passes at once. Only
        // then does it check that no fund was recorded while the payment is still open.
        Thread.sleep(300)
        waitUntil { true }
        assertTrue(backend.fundAdditions.isEmpty())
        assertFalse(a.isFinishing)

        // The payment-success callback with this payment id must close the screen and credit the
        // fund: 5632.50 + 250 = 5882.50.
        a.onPaymentSuccess("pay_T250")
        waitUntil("screen closes") { a.isFinishing }
        assertEquals("Rs. 250.00 added to your wallet", toast())
        assertEquals("pay_T250", backend.fundAdditions.single().paymentId)
        assertEquals(5882.5, balance("LKM100001"), 0.001)
    }
}
