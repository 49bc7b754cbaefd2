/*
 * Carries one product record for Gson, binding each property to the JSON key in its
 * SerializedName; prices and discount stay strings, so arithmetic must parse them.
 */
package com.zalrelio.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every property except quantity defaults to null, so quantity is the one value each constructor
 * call must pass.
 */
data class ProductPojo(
    @Expose
    @SerializedName("itemID")
    var itemID: String? = null,

    @Expose
    @SerializedName("itemName")
    var itemName: String? = null,

    @Expose
    @SerializedName("itemPrice")
    var itemPrice: String? = null,

    @Expose
    @SerializedName("Old_price")
    var oldPrice: String? = null,

    @Expose
    @SerializedName("itemImage")
    var itemImage: String? = null,

    @Expose
    @SerializedName("quantity")
    var quantity: Int,

    @Expose
    @SerializedName("itemLongDesc")
    var itemLongDesc: String? = null,


    @Expose
    @SerializedName("discount_percentage")
    var discount_percentage: String? = null
    )
