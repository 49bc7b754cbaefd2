/*
 * Holds one user address as JSON-mapped, parcelable data: each property reads and writes the JSON
 * key named in its SerializedName, and Parcelize generates the Parcelable code so an instance can
 * travel in an Intent or Bundle.
 */
package com.zalrelio.pojo

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Only id, userID, userEmail and userFullName have defaults; the other nine properties must be
 * passed to the constructor, though each may be null.
 */
@Parcelize
data class AddressPojo(
    @SerializedName("id")
    @Expose
    var id: String? = null,

    @SerializedName("UserID")
    @Expose
    var userID: String? = null,

    @SerializedName("UserEmail")
    @Expose
    var userEmail: String? = null,

    @SerializedName("UserFullName")
    @Expose
    var userFullName: String? = null,

    @SerializedName("UserCity")
    @Expose
    var userCity: String?,

    @SerializedName("UserState")
    @Expose
    var userState: String?,

    @SerializedName("UserZip")
    @Expose
    var userZip: String?,

    @SerializedName("UserPhone")
    @Expose
    var userPhone: String?,

    @SerializedName("UserCountry")
    @Expose
    var userCountry: String?,

    @SerializedName("UserAddress")
    @Expose
    var userAddress: String?,

    @SerializedName("UserAddress2")
    @Expose
    var userAddress2: String?,

    @SerializedName("StateName")
    @Expose
    var stateName: String?,

    @SerializedName("DistrictName")
    @Expose
    var districtName: String?

) : Parcelable
