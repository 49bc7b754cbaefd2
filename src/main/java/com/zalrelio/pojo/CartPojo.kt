/*
 * Holds one shopping-cart line for Gson to parse or write as JSON, keeping every quantity, price,
 * tax, discount and total as a String rather than a number.
 */
package com.zalrelio.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The three tax-percentage fields take JSON keys ending in %, which cannot be Kotlin property
 * names, while the other fields use their property names as keys by default.
 */
data class CartPojo(
    var productId: String,
    var productName: String,
    var quantity: String,
    var price: String,
    var totalAmount: String,
    @SerializedName("CGST%")
    @Expose
    var CGST_Percent: String,
    @SerializedName("SGST%")
    @Expose
    var SGST_Percent: String,
    @SerializedName("IGST%")
    @Expose
    var IGST_Percent: String,
    var CGSTAmount: String,
    var SGSTAmount: String,
    var IGSTAmount: String,
    var discount: String,
    var netAmount: String,
    var PV: String,
    var image: String
)
