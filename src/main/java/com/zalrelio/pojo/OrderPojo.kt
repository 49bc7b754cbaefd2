/*
 * Carries an order line's product, quantity, tax amounts and net amount, all as Strings.
 */
package com.zalrelio.pojo

data class OrderPojo(
    var ProductId: String,
    var ProductName: String,
    var ProductQty: String,
    var Amount: String,
    var CGST_PerAmt : String,
    var SGST_PerAmt : String,
    var IGST_PerAmt : String,
    var NetAmount : String
)
