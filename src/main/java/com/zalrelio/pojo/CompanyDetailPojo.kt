package com.zalrelio.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON leaves its
 * property null; one key contains a space.
 */
data class CompanyDetailPojo(

        @field:Expose
        @field:SerializedName("Status")
        var status: String? = null,

        @field:SerializedName("CompanyName")
        @field:Expose
        var companyName: String? = null,

        @field:SerializedName("CompanyLogo")
        @field:Expose
        var companyLogo: String? = null,

        @field:SerializedName("CopyRight")
        @field:Expose
        var copyRight: String? = null,

        @field:SerializedName("Error Description")
        @field:Expose
        var errorDescription: String? = null
)
