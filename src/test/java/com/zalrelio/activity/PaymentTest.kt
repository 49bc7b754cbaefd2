/*
 * Checks PaymentActivity, which splits an amount between the e-wallet and online checkout. pay
 * signs in and starts the screen with a recharge request in JSON plus the wallet and amount
 * extras. split reads the two displayed parts and both check boxes. A payment made wholly from the
 * wallet recharges at once. Any online part first starts the checkout activity, and the recharge
 * is recorded only when onPaymentSuccess is called with a payment id. Results are checked in the
 * backend's recharge records and wallet balance.
 */
package com.zalrelio.activity

import android.app.Application
import android.widget.CheckBox
import android.widget.TextView
import com.zalrelio.AppTest
import com.zalrelio.R
import com.zalrelio.dialog.RechargeStatusDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PaymentTest : AppTest() {

    /** PaymentActivity as a recharge screen starts it: the Recharge request in OBJECT plus the extras it reads. */
    private fun pay(amount: Double, wallet: Double): PaymentActivity {
        signIn()
        val request = JSONObject().put("MethodName", "Recharge").put("UserID", "LKM100001").put("Password", "abc12!")
            .put("ServiceTypeCode", "1").put("OperatorName", "Airtel").put("Number", "9811122233").put("Amount", "$amount")
        return launch(PaymentActivity::class.java, "OBJECT" to request.toString(), "WALLET" to wallet, "AMOUNT" to amount,
            "ServiceTypeCode" to "1", "OperatorName" to "Airtel", "Mobile" to "9876543210")
    }

    private fun split(a: PaymentActivity) = listOf(text(a, R.id.tv_pay_by_wallet), text(a, R.id.tv_pay_by_online),
        a.findViewById<CheckBox>(R.id.cb_wallet_balance).isChecked, a.findViewById<CheckBox>(R.id.cb_online_payment).isChecked)

    @Test
    fun payingByWalletRechargesAndShowsTheTransaction() {
        val a = pay(100.0, 5632.5)
        assertEquals("Available Balance 5632.5", text(a, R.id.tv_wallet_balance))
        // An amount within the balance goes wholly to the wallet, with the online box clear.
        assertEquals(listOf("100.0", "0.00", true, false), split(a))
        click(a, R.id.btn_pay)
        settle(a)
        // There is one recharge, paid fully from the wallet with no payment id, and the balance
        // falls by 100: 5632.5 - 100 = 5532.5.
        val r = backend.recharges.single()
        assertEquals(listOf("9811122233", 100.0, 100.0, ""), listOf(r.number, r.amount, r.walletAmount, r.paymentId))
        assertEquals(5532.5, backend.ewallet("LKM100001").balance, 0.001)
        // The outcome is shown in a RechargeStatusDialog, which is found by its tag.
        val dialog = a.supportFragmentManager.findFragmentByTag(RechargeStatusDialog.TAG) as RechargeStatusDialog
        val view = dialog.view!!
        assertEquals(r.transactionId, view.findViewById<TextView>(R.id.tv_transaction_id).text.toString())
        assertEquals("Airtel", view.findViewById<TextView>(R.id.tv_operator).text.toString())
        assertEquals("Success", view.findViewById<TextView>(R.id.tv_status).text.toString())
    }

    @Test
    fun checkBoxesMoveTheSplitAndAnOnlinePartGoesThroughCheckout() {
        val a = pay(100.0, 5632.5)
        // When the wallet covers the amount, the two boxes act as a toggle. Checking online moves
        // the whole amount online, and checking the wallet moves it back.
        click(a, R.id.cb_online_payment)
        assertEquals(listOf("0.00", "100.0", false, true), split(a))
        click(a, R.id.cb_wallet_balance)
        assertEquals(listOf("100.0", "0.00", true, false), split(a))
        click(a, R.id.cb_online_payment)
        click(a, R.id.btn_pay)
        waitUntil("checkout") { shadowOf(app as Application).peekNextStartedActivity() != null }
        val checkout = nextStarted()!!
        assertEquals("com.razorpay.CheckoutActivity", checkout.component!!.className)
        // The checkout amount is in hundredths, so 100.0 becomes 10000.
        assertEquals(10000.0, JSONObject(checkout.getStringExtra("OPTIONS")!!).getDouble("amount"), 0.001)
        // Nothing is recorded until the payment result arrives.
        assertTrue(backend.recharges.isEmpty())
        // the test's own payment result: the stand-in takes nothing from the wallet
        a.onPaymentSuccess("pay_R100")
        settle(a)
        val r = backend.recharges.single()
        assertEquals(listOf(0.0, 100.0, "pay_R100"), listOf(r.walletAmount, r.gatewayAmount, r.paymentId))
        // The balance is unchanged because nothing came from the wallet.
        assertEquals(5632.5, backend.ewallet("LKM100001").balance, 0.001)
    }

    @Test
    fun anAmountAboveTheBalanceIsSplitAndTheRestGoesThroughCheckout() {
        val a = pay(6000.0, 5632.5)
        // 6000 exceeds the 5632.5 balance, so the wallet pays 5632.5 and online pays the remaining
        // 367.5. Both boxes are checked and the online box is locked on.
        assertEquals(listOf("5632.5", "367.5", true, true), split(a))
        assertFalse(a.findViewById<CheckBox>(R.id.cb_online_payment).isEnabled)
        click(a, R.id.cb_wallet_balance)
        assertEquals(listOf("0.00", "6000.0", false, true), split(a))
        click(a, R.id.cb_wallet_balance)
        assertEquals(listOf("5632.5", "367.5", true, true), split(a))
        click(a, R.id.btn_pay)
        waitUntil("checkout") { shadowOf(app as Application).peekNextStartedActivity() != null }
        // Only the online part goes to checkout: 367.5 in hundredths is 36750.
        assertEquals(36750.0, JSONObject(nextStarted()!!.getStringExtra("OPTIONS")!!).getDouble("amount"), 0.001)
        assertTrue(backend.recharges.isEmpty())
    }

    @Test
    fun theStandInRefusalIsShown() {
        // the screen was told of more than the wallet holds at the stand-in
        val a = pay(6000.0, 9000.0)
        // From its WALLET extra the screen puts the whole 6000 on the wallet. The backend holds
        // only 5632.5 and refuses, so no recharge is recorded and the balance stays the same.
        click(a, R.id.btn_pay)
        settle(a)
        assertEquals("Insufficient balance", toast())
        assertTrue(backend.recharges.isEmpty())
        assertEquals(5632.5, backend.ewallet("LKM100001").balance, 0.001)
    }
}
