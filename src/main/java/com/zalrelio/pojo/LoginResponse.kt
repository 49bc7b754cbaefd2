/*
 * Holds a login reply decoded by Gson, with each JSON key mapped by its SerializedName onto a
 * nullable String property. Every property defaults to null, so a key missing from the reply
 * leaves its field null rather than failing decoding.
 */
package com.zalrelio.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson matches keys exactly, so names such as "stateid", "district_name" and "Error Description",
 * which contains a space, must match the server's spelling. Values like Balance and DateOfBirth
 * stay raw strings, so callers must parse them. The Expose annotations only take effect when Gson
 * is built to exclude unannotated fields.
 */
data class LoginResponse(

    @Expose
    @SerializedName("Status")
    var status: String? = null,

    @Expose
    @SerializedName("MemberID")
    var memberID: String? = null,

    @Expose
    @SerializedName("Name")
    var name: String? = null,

    @Expose
    @SerializedName("FirstName")
    var firstName: String? = null,

    @Expose
    @SerializedName("LastName")
    var lastName: String? = null,

    @Expose
    @SerializedName("Email")
    var email: String? = null,

    @Expose
    @SerializedName("Mobile")
    var mobile: String? = null,

    @Expose
    @SerializedName("Balance")
    var balance: String? = null,

    @Expose
    @SerializedName("Address")
    var address: String? = null,

    @Expose
    @SerializedName("stateid")
    var state_id: String? = null,

    @Expose
    @SerializedName("cityid")
    var city_id: String? = null,

    @Expose
    @SerializedName("cityname")
    var city_name: String? = null,

    @Expose
    @SerializedName("district_name")
    var district_name: String? = null,

    @Expose
    @SerializedName("state_name")
    var state_name: String? = null,

    @Expose
    @SerializedName("pincode")
    var pincode: String? = null,

    @Expose
    @SerializedName("Picture")
    var picture: String? = null,

    @Expose
    @SerializedName("DateOfBirth")
    var dateOfBirth: String? = null,

    @Expose
    @SerializedName("PackageID")
    var packageID: String? = null,

    @Expose
    @SerializedName("MemberTypeID")
    var memberTypeID: String? = null,

    @Expose
    @SerializedName("Password")
    var password: String? = null,

    @Expose
    @SerializedName("Error Description")
    var errorDescription: String? = null
)
