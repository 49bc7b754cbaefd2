/*
 * Holds one recharge history record as thirteen mutable String properties, without parsing
 * amounts, dates or IDs.
 */
package com.zalrelio.pojo

/**
 * Data-class equality, hashCode, toString and copy cover every property; all are required and
 * non-null.
 */
data class RechargeHistoryPojo(
    var Number : String,
    var Amount : String,
    var OperatorName : String,
    var CircleName : String,
    var TransID : String,
    var APITransID : String,
    var OperatorReference : String,
    var RechargeStatus : String,
    var DateTime : String,
    var OperatorID : String,
    var CircleID : String,
    var ServiceTypeID : String,
    var Logo : String

)
