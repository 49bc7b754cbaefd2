/*
 * Shows a recharge result in a dialog fragment, with an OK button that dismisses it. newInstance
 * stores the transaction id, operator, number, amount and status in the fragment arguments, and
 * onCreateView reads them back into text views. Arguments survive the framework recreating the
 * fragment, which fields set by a constructor would not.
 */
package com.zalrelio.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalrelio.R
import kotlinx.android.synthetic.main.dialog_recharge_status.view.*

class RechargeStatusDialog : DialogFragment() {

    companion object {
        /**
         * The fragment tag that show() registers the dialog under.
         */
        val TAG: String = RechargeStatusDialog::class.java.simpleName
        private const val TRANSACTION_ID = "TransactionID"
        private const val OPERATOR = "Operator"
        private const val NUMBER = "Number"
        private const val AMOUNT = "Amount"
        private const val STATUS = "Status"

        fun newInstance(transactionId: String, operator: String, number: String, amount: String,
                        status: String): RechargeStatusDialog {
            val dialog = RechargeStatusDialog()
            val args = Bundle()
            args.putString(TRANSACTION_ID, transactionId)
            args.putString(OPERATOR, operator)
            args.putString(NUMBER, number)
            args.putString(AMOUNT, amount)
            args.putString(STATUS, status)
            dialog.arguments = args
            return dialog
        }
    }

    fun show(manager: FragmentManager) {
        show(manager, TAG)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_recharge_status, container, false)
        // Without arguments, every field shows empty instead of failing.
        val args = arguments ?: Bundle()
        // The default applies when a key is missing, so a dialog built another way still opens.
        view.tv_transaction_id.text = args.getString(TRANSACTION_ID, "")
        view.tv_operator.text = args.getString(OPERATOR, "")
        view.tv_number.text = args.getString(NUMBER, "")
        view.tv_amount.text = args.getString(AMOUNT, "")
        view.tv_status.text = args.getString(STATUS, "")
        view.btn_ok.setOnClickListener {
            dismiss()
        }
        return view
    }
}
