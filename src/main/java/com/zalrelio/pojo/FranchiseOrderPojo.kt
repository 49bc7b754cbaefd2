/*
 * Holds one franchise order's customer, location, payment and amount details as strings.
 */
package com.zalrelio.pojo

/**
 * No property is nullable or has a default, so every value must be given when the order is built.
 */
data class FranchiseOrderPojo(
        var CustomerID:String,
        var MemberID:String,
        var FirstName:String,
        var AddDate:String,
        var Id:String,
        var CustomerType:String,
        var CustomerName:String,
        var StateName:String,
        var CityName:String,
        var Address:String,
        var PaymentMode:String,
        var ChequeNo:String,
        var NetAmount:String
)
