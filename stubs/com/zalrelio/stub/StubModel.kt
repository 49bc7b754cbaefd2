// State classes of the StubBackend: a stand-in of the company's backend for tests and the local start.
// Not the real server. Plain in-memory records that tests may read and change.
package com.zalrelio.stub

import java.time.LocalDate

class Member(val id: String, var name: String, var mobile: String, var password: String) {
    var sponsorId = ""          // who referred the member (sponsor tree)
    var parentId = ""           // binary-tree parent
    var position = ""           // "L" or "R" under parentId
    var packageId = "1"         // "1" = free package = inactive
    var doj: LocalDate = LocalDate.now()
    var email = ""; var dob = ""; var gender = ""; var address = ""; var city = ""
    var stateId = 0; var cityId = 0; var pincode = ""; var pan = ""; var aadhar = ""; var careOf = ""
    var bankId = 0; var accountNo = ""; var ifsc = ""; var branch = ""
    var nomineeName = ""; var nomineeRelation = ""; var nomineeDob = ""; var nomineeAge = ""
    var picture = ""; var memberTypeId = "1"
    val active: Boolean get() = packageId != "1"
}

/** One ledger entry: amount is signed (+ credit, - debit), balance is the running balance after it. */
data class LedgerRow(val date: LocalDate, val narration: String, val amount: Double, val balance: Double)

class Wallet {
    val rows = mutableListOf<LedgerRow>()
    val balance: Double get() = rows.lastOrNull()?.balance ?: 0.0
    val credit: Double get() = rows.filter { it.amount > 0 }.sumOf { it.amount }
    val debit: Double get() = -rows.filter { it.amount < 0 }.sumOf { it.amount }
    fun post(amount: Double, narration: String, date: LocalDate = LocalDate.now()) {
        rows.add(LedgerRow(date, narration, amount, balance + amount))
    }
}

data class District(val id: Int, val name: String)
data class State(val id: Int, val name: String, val districts: List<District>)
data class Bank(val id: Int, val name: String)
data class PackageProduct(val id: String, val name: String, val price: Double)
data class Package(val id: String, val name: String, val price: Double, val pv: Double, val products: List<PackageProduct>)

data class Pin(
    val id: String, val serial: String, val number: String, val packageId: String, var ownerId: String,
    var status: String = "Available", var forMemberId: String = "", var date: LocalDate = LocalDate.now()
)

data class Category(val id: String, val name: String, val photo: String)
data class SubCategory(val id: String, val categoryId: String, val name: String, val photo: String)
data class Product(
    val id: String, val subCategoryId: String, val name: String, val price: Double, val oldPrice: Double,
    var stock: Int, val cgst: Double, val sgst: Double, val igst: Double, val pv: Double,
    val image: String, val descriptions: String
)

/** A cart or order line; amounts are computed from the unit price and the GST percentages. */
data class Line(
    val productId: String, val name: String, val image: String, val qty: Int, val price: Double,
    val cgstPer: Double, val sgstPer: Double, val igstPer: Double, val pvUnit: Double, val discount: Double = 0.0
) {
    val total get() = price * qty
    val cgst get() = total * cgstPer / 100
    val sgst get() = total * sgstPer / 100
    val igst get() = total * igstPer / 100
    val net get() = total + cgst + sgst + igst - discount
    val pv get() = pvUnit * qty
}

data class Order(
    val id: String, val orderId: String, val memberId: String, val date: LocalDate, val lines: List<Line>,
    var status: String = "Pending", var paymentType: String = "Success", val paymentMode: String = "Cash On Delivery",
    val shipName: String = "", val shipMobile: String = "", val shipEmail: String = "", val shipAddress: String = "",
    val shipPincode: String = "", val shipStateId: String = "", val shipDistrictId: String = ""
) {
    val netAmount get() = lines.sumOf { it.net }
}

/** A seeded income row of one MyTeam report (kind = its MethodName); fields are the report's item keys. */
data class Income(val kind: String, val memberId: String, val date: LocalDate, val fields: Map<String, String>)

data class Withdrawal(
    val id: Int, val memberId: String, val amount: Double, val date: LocalDate, var status: String,
    val bankName: String, val accountNo: String, val ifsc: String, val branch: String
)

data class PinRequest(
    val id: Int, val memberId: String, val paymentMode: String, val packageId: String, val qty: Int,
    val amount: Double, val bankId: String, val chequeNo: String, val chequeDate: String, val screenshotLength: Int,
    val date: LocalDate, var status: String, val pinIds: List<String>
)

data class PackageRequest(val id: Int, val memberId: String, val packageId: String, val date: LocalDate, var status: String = "Pending")
data class Activation(val memberId: String, val pinId: String, val packageId: String, val productId: String, val deliverBy: String, val date: LocalDate)
data class Ticket(val id: Int, val memberId: String, val subject: String, val description: String, val date: LocalDate, var status: String = "Open")
data class FundAddition(val memberId: String, val amount: Double, val paymentId: String, val date: LocalDate)
data class Recharge(
    val transactionId: String, val memberId: String, val serviceTypeCode: String, val operator: String, val number: String,
    val amount: Double, val walletAmount: Double, val gatewayAmount: Double, val paymentId: String, val date: LocalDate
)
