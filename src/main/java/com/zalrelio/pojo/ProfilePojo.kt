/*
 * Holds one member profile as a single mutable value object of twenty-three fields: three integer
 * ids and twenty strings.
 */
package com.zalrelio.pojo

/**
 * Every parameter is a non-null var with no default, so each construction must pass all
 * twenty-three values. Being a data class, its equals, hashCode, toString and copy use every
 * field. Dates and age stay unparsed strings.
 */
data class ProfilePojo(var memberId: String,
                       var firstName: String,
                       var careOfName: String,
                       var email: String,
                       var memberDOB: String,
                       var adharNumber: String,
                       var panNumber: String,
                       var stateid: Int,
                       var cityid: Int,
                       var address: String,
                       var mobile: String,
                       var password: String,
                       var bankerMasterID: Int,
                       var accountNumber: String,
                       var IFSCCode: String,
                       var bankBranch: String,
                       var nFirstName: String,
                       var relation: String,
                       var nomineeDOB: String,
                       var age : String,
                       var panNumber1: String,
                       var sponsorID: String,
                       var sponsorName : String

)
