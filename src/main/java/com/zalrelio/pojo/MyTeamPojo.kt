/*
 * Holds one team member's record, with every field (dates and percentage included) typed as a
 * mutable String.
 */
package com.zalrelio.pojo

data class MyTeamPojo(
    var memberId : String,
    var name : String,
    var packageName : String,
    var doj : String,
    var sponsorId : String,
    var sponsorName : String,
    var status : String,
    var percentage : String,
    var adddate : String,
    var updateDate : String,
    var param1 : String,
    var param2 : String,
    var param3 : String
)
