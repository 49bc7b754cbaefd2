package com.zalrelio.pojo

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class AddressPojo(
    @SerializedName("id")
    @Expose
    var id: String? = null,

    @SerializedName("UserID")
    @Expose
    var UserID: String? = null,

    @SerializedName("UserEmail")
    @Expose
    var UserEmail: String? = null,

    @SerializedName("UserFullName")
    @Expose
    var UserFullName: String? = null,

    @SerializedName("UserCity")
    @Expose
    var UserCity: String?,

    @SerializedName("UserState")
    @Expose
    var UserState: String?,

    @SerializedName("UserZip")
    @Expose
    var UserZip: String?,

    @SerializedName("UserPhone")
    @Expose
    var UserPhone: String?,

    @SerializedName("UserCountry")
    @Expose
    var UserCountry: String?,

    @SerializedName("UserAddress")
    @Expose
    var UserAddress: String?,

    @SerializedName("UserAddress2")
    @Expose
    var UserAddress2: String?,

    @SerializedName("StateName")
    @Expose
    var StateName: String?,

    @SerializedName("DistrictName")
    @Expose
    var DistrictName: String?

) : Parcelable
