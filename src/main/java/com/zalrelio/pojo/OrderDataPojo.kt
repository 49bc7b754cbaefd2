/*
 * Holds one order record as plain text fields: order and member identifiers, delivery address, net
 * amount, and the approval, rejection, seller, shipping, delivery and outcome flags with their
 * dates.
 */
package com.zalrelio.pojo

/**
 * All 27 properties are mutable Strings, including flags, amounts and dates, so callers must parse
 * them. The generated equals and hashCode use every property, so changing one changes both.
 */
data class OrderDataPojo(var ID:String, var OrderID:String, var MsrNo:String, var MemberID:String, var FirstName:String,
                         var StateName:String, var SellerType:String, var CityName:String, var Address:String,
                         var NetAmount:String, var AddDate:String, var PinCode:String, var IsApprove:String, var ApproveDate:String,
                         var IsReject:String, var RejectDate:String, var IsShipped:String, var IsApproveBySeller:String,
                         var ApproveDateBySeller:String, var SellerApprovedStatus:String, var ShipDate:String, var IsDeliver:String,
                         var DeliverDate:String, var ToSellerID:String, var ToSellerType:String, var IsSuccess:String, var IsFailed:String)
