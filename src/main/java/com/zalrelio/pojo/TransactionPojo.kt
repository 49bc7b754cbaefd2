/*
 * Holds one transaction's id, amount, time, narration, type and balance as strings.
 */
package com.zalrelio.pojo

data class TransactionPojo(
    var transactionId: String,
    var amount: String,
    var dateTime: String,
    var narration: String,
    var transactionType: String,
    var balance: String
)
