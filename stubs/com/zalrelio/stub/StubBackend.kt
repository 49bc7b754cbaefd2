// StubBackend: a small stand-in of the company's backend, used by the Robolectric tests and by the local start
// command (same JVM as the app). It is NOT the real server: it keeps its state in memory, seeded from stubs/seed.json.
// Envelope: HTTP POST (any path), form field `Request` = JSON with "MethodName"; the reply is JSON text.
// GET /images/<name> serves the placeholder pictures in stubs/images.
package com.zalrelio.stub

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.Random

class StubBackend(seedFile: File = File("stubs/seed.json")) {

    val members = LinkedHashMap<String, Member>()
    val ewallets = HashMap<String, Wallet>()
    val pinWallets = HashMap<String, Wallet>()
    val pins = mutableListOf<Pin>()
    /** member id -> (product id -> quantity), in insertion order. */
    val carts = HashMap<String, MutableMap<String, Int>>()
    val orders = mutableListOf<Order>()
    val incomes = mutableListOf<Income>()
    val withdrawals = mutableListOf<Withdrawal>()
    val pinRequests = mutableListOf<PinRequest>()
    val packageRequests = mutableListOf<PackageRequest>()
    val activations = mutableListOf<Activation>()
    val tickets = mutableListOf<Ticket>()
    val fundAdditions = mutableListOf<FundAddition>()
    val recharges = mutableListOf<Recharge>()
    val states = mutableListOf<State>()
    val banks = mutableListOf<Bank>()
    val packages = LinkedHashMap<String, Package>()
    val categories = mutableListOf<Category>()
    val subCategories = mutableListOf<SubCategory>()
    val products = LinkedHashMap<String, Product>()
    var company = JSONObject()

    /** Login OTPs (resendotp/getotp) by member id; removed once used. */
    val loginOtps = HashMap<String, String>()
    /** Fund-transfer OTPs (walletOtp/OtpMatch) by member id; removed once matched. */
    val walletOtps = HashMap<String, String>()
    /** The last OTP of either kind issued per member id (kept after use). */
    val otps = HashMap<String, String>()
    /** Members whose transfer OTP matched; DeductBalance needs (and consumes) this. */
    val verifiedTransfers = HashSet<String>()

    private var server: HttpServer? = null
    private val random = Random()

    val port: Int get() = server?.address?.port ?: 0
    val url: String get() = "http://127.0.0.1:$port/"

    init {
        load(JSONObject(seedFile.readText(Charsets.UTF_8)))
    }

    fun start(): StubBackend {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/images/") { ex ->
            val file = File("stubs/images", ex.requestURI.path.substringAfterLast('/'))
            if (file.isFile) {
                ex.sendResponseHeaders(200, file.length())
                ex.responseBody.use { it.write(file.readBytes()) }
            } else {
                ex.sendResponseHeaders(404, -1)
                ex.close()
            }
        }
        s.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val out = handle(requestJson(body)).toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        s.start()
        server = s
        println("[stub] backend at $url")
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    fun member(idOrMobile: String): Member? {
        val k = idOrMobile.trim()
        return members[k.uppercase(Locale.US)] ?: members.values.firstOrNull { it.mobile == k }
    }

    fun ewallet(id: String): Wallet = ewallets.getOrPut(member(id)?.id ?: id) { Wallet() }
    fun pinWallet(id: String): Wallet = pinWallets.getOrPut(member(id)?.id ?: id) { Wallet() }
    fun cart(id: String): MutableMap<String, Int> = carts.getOrPut(member(id)?.id ?: id) { LinkedHashMap() }

    /** Answers one request JSON (what the form field `Request` holds); usable without HTTP. */
    @Synchronized
    fun handle(request: String): String {
        val r = try { JSONObject(request) } catch (e: Exception) { JSONObject() }
        val m = r.optString("MethodName")
        val reply = try {
            val o = dispatch(m, r)
            if (m in ARRAY_METHODS) JSONArray().put(o) else o
        } catch (e: Refusal) {
            failure(m, e.message ?: "Error")
        } catch (e: Exception) {
            e.printStackTrace()
            failure(m, "Invalid request: ${e.message}")
        }
        println("[stub] $m -> ${if (reply.toString().contains("\"Status\":\"0\"")) "ok" else reply}")
        return reply.toString()
    }

    // ---------------------------------------------------------------- plumbing

    private class Refusal(msg: String) : RuntimeException(msg)

    private fun fail(msg: String): Nothing = throw Refusal(msg)

    private fun failure(m: String, msg: String): Any {
        val key = when (m) {
            "resendotp" -> "Error Descritpiton"
            in MESSAGE_METHODS -> "Message"
            else -> "Error Description"
        }
        val o = obj("Status" to "1", key to msg)
        return if (m in ARRAY_METHODS) JSONArray().put(o) else o
    }

    private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
    private fun ok(vararg kv: Pair<String, Any?>) = obj("Status" to "0", *kv)

    private fun JSONObject.s(k: String) = optString(k).trim()

    private fun requestJson(body: String): String {
        for (part in body.split("&")) {
            val kv = part.split("=", limit = 2)
            if (URLDecoder.decode(kv[0], "UTF-8") == "Request" && kv.size == 2) return URLDecoder.decode(kv[1], "UTF-8")
        }
        return if (body.trim().startsWith("{")) body else "{}"
    }

    /** The member named by UserID/UserId/MemberId; a Password key, when present, must match. */
    private fun user(r: JSONObject): Member {
        val key = listOf("UserID", "UserId", "MemberId").firstOrNull { r.has(it) } ?: fail("Invalid member id")
        val m = member(r.optString(key)) ?: fail("Invalid member id")
        if (r.has("Password") && r.optString("Password") != m.password) fail("Invalid credentials")
        return m
    }

    private fun today(): LocalDate = LocalDate.now()
    private fun fmt(d: LocalDate): String = d.format(OUT)
    private fun parseDate(s: String): LocalDate? = try { LocalDate.parse(s.trim(), DMY) } catch (e: Exception) { null }
    private fun money(d: Double) = String.format(Locale.US, "%.2f", d)
    private fun num(d: Double) = if (d == Math.floor(d)) d.toLong().toString() else d.toString()
    private fun amount(s: String): Double = s.trim().toDoubleOrNull()?.takeIf { it > 0 && !it.isInfinite() } ?: fail("Invalid amount")
    private fun otp() = (100000 + random.nextInt(900000)).toString()
    private fun packageName(id: String) = packages[id]?.name ?: ""

    private fun inRange(r: JSONObject, d: LocalDate): Boolean {
        val from = parseDate(r.optString("DateFrom"))
        val to = parseDate(r.optString("DateTo"))
        return (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to))
    }

    /** Page of 10 under "data"; NoOfRecords is the page index; an empty page is a failure (it ends paging). */
    private fun page(r: JSONObject, rows: List<JSONObject>): JSONObject {
        val p = r.optInt("NoOfRecords", 0)
        val slice = rows.drop(p * PAGE).take(PAGE)
        if (slice.isEmpty()) fail(if (p == 0) "No records found" else "No more records")
        return ok("data" to JSONArray(slice))
    }

    private fun child(id: String, pos: String) = members.values.firstOrNull { it.parentId == id && it.position == pos }

    /** Members of the subtree rooted at m with their depth (m itself at `depth`). */
    private fun subtree(m: Member?, depth: Int): List<Pair<Member, Int>> =
        if (m == null) emptyList()
        else listOf(m to depth) + subtree(child(m.id, "L"), depth + 1) + subtree(child(m.id, "R"), depth + 1)

    private fun leg(m: Member, pos: String) = subtree(child(m.id, pos), 1)

    private fun pv(list: List<Pair<Member, Int>>) = list.filter { it.first.active }.sumOf { packages[it.first.packageId]?.pv ?: 0.0 }

    private fun stateName(id: Int) = states.firstOrNull { it.id == id }?.name ?: ""
    private fun districtName(id: Int) = states.flatMap { it.districts }.firstOrNull { it.id == id }?.name ?: ""

    // ---------------------------------------------------------------- dispatch

    private fun dispatch(m: String, r: JSONObject): JSONObject = when (m) {
        "GetCompanyLogo" -> ok("CompanyLogo" to url + "images/" + company.optString("CompanyLogo"),
            "CompanyName" to company.optString("CompanyName"), "CopyRight" to company.optString("CopyRight"))
        "resendotp" -> resendOtp(r)
        "getotp" -> getOtp(r)
        "GetState" -> ok("data" to JSONArray(states.map { obj("StateID" to "${it.id}", "StateName" to it.name) }))
        "GetDistrict" -> {
            val list = states.firstOrNull { "${it.id}" == r.s("StateID") }?.districts ?: emptyList()
            if (list.isEmpty()) fail("No district found")
            ok("data" to JSONArray(list.map { obj("CityID" to "${it.id}", "CityName" to it.name) }))
        }
        "getbanknames" -> ok("data" to JSONArray(banks.map { obj("BankerMasterID" to "${it.id}", "BankerMasterName" to it.name) }))
        "getPackageList" -> ok("data" to JSONArray(packages.values.map {
            obj("PackageID" to it.id, "PackageName" to it.name, "Price" to money(it.price), "PV" to money(it.pv))
        }))
        "getProductList" -> {
            val p = packages[r.optString("PackageId")] ?: fail("Invalid package")
            if (p.products.isEmpty()) fail("No product found")
            ok("data" to JSONArray(p.products.map { obj("Id" to it.id, "ProductName" to it.name, "ProductPrice" to money(it.price)) }))
        }
        "getSponsorName" -> ok("Name" to (member(r.optString("sponsorId"))?.name ?: fail("Invalid sponsor id")))
        "getregistrationList" -> register(r)
        "GetProfile" -> profile(user(r))
        "UpdateProfile" -> updateProfile(r)
        "Dashboard" -> dashboard(user(r))
        "GetDirectSummarry", "GetDownlineSummarry", "GetLeftRightmemberSummarry" -> team(m, r)
        "GetBinaryClosingReport", "GetRoyaltyBonusIncome", "GetRewardIncomeReport", "GetBronjaIncomeReport",
        "GetLevelIncomeReport" -> income(m, r)
        "GetEwalletTransectionList", "GetPinWalletTransectionList" -> ledger(m, r)
        "GetWithdrawlRequestList" -> withdrawalList(r)
        "PinRequest" -> pinRequest(r)
        "GetPinAvailableList" -> pinList(r)
        "PinTransfer" -> pinTransfer(r)
        "PackageRequest" -> packageRequest(r)
        "IsActiveMember" -> {
            val me = member(r.optString("MemberId")) ?: fail("Invalid member id")
            if (!me.active) fail("Your id is not active")
            ok()
        }
        "MemberActivation" -> activate(r)
        "listwallet" -> {
            val me = user(r)
            ok("data" to JSONArray(listOf("E-Wallet" to ewallet(me.id), "Pin Wallet" to pinWallet(me.id))
                .map { obj("Name" to it.first, "Balance" to money(it.second.balance)) }))
        }
        "walletOtp" -> walletOtp(r)
        "OtpMatch" -> {
            val me = user(r)
            val expected = walletOtps[me.id] ?: fail("No OTP requested")
            if (r.s("otp") != expected) fail("Invalid OTP")
            walletOtps.remove(me.id)
            verifiedTransfers.add(me.id)
            ok("Message" to "OTP verified")
        }
        "DeductBalance" -> transfer(r)
        "ManageWithdrawlRequest" -> withdraw(r)
        "AddFund" -> addFund(r)
        "GetBalance" -> ok("Balance" to money(ewallet(user(r).id).balance))
        "Support" -> {
            val me = user(r)
            val subject = r.s("Subject")
            val text = r.s("Discription")
            if (subject.isEmpty() || text.isEmpty()) fail("Subject and description are required")
            val t = Ticket(tickets.size + 1, me.id, subject, text, today())
            tickets.add(t)
            ok("Message" to "Ticket #${t.id} submitted")
        }
        "getCategory" -> {
            if (categories.isEmpty()) fail("No category found")
            ok("Data" to JSONArray(categories.map { obj("id" to it.id, "CategoryName" to it.name, "CategoryPhoto" to it.photo) }))
        }
        "getSubCategory" -> {
            val list = subCategories.filter { it.categoryId == r.s("CategoryId") }
            if (list.isEmpty()) fail("No sub category found")
            ok("Data" to JSONArray(list.map { obj("id" to it.id, "SubCategoryName" to it.name, "SubCategoryPhoto" to it.photo) }))
        }
        "getEcommerceProduct" -> shopPage(r)
        "GetAddToCartDetails" -> addToCart(r)
        "getCart" -> {
            val lines = cartLines(user(r).id)
            if (lines.isEmpty()) fail("Your cart is empty")
            ok("Data" to JSONArray(lines.map { lineJson(it) }))
        }
        "getDeleteCartDetails" -> {
            val me = user(r)
            if (cart(me.id).remove(r.s("ItemId")) == null) fail("Item not in cart")
            ok("Message" to "Item removed from cart")
        }
        "submitOrder" -> submitOrder(r)
        "getCustomerOrderDetail" -> orderList(r)
        "getCustomerOrderDetailReport" -> {
            val o = orders.firstOrNull { it.id == r.s("OrderId") } ?: fail("Order not found")
            ok("Data" to JSONArray(o.lines.map {
                obj("ProductId" to it.productId, "ProductName" to it.name, "ProductQty" to "${it.qty}", "Amount" to money(it.total),
                    "CGST_PerAmt" to num(it.cgstPer), "SGST_PerAmt" to num(it.sgstPer), "IGST_PerAmt" to num(it.igstPer),
                    "NetAmount" to money(it.net))
            }))
        }
        "Recharge" -> recharge(r)
        else -> fail("Unknown method")
    }

    // ---------------------------------------------------------------- login / registration / profile

    private fun resendOtp(r: JSONObject): JSONObject {
        val me = member(r.optString("UserID")) ?: fail("Mobile number is not registered")
        val code = otp()
        loginOtps[me.id] = code
        otps[me.id] = code
        println("[stub] login OTP for ${me.id} (${me.mobile}): $code")
        return ok("Descritpiton" to "OTP sent to your registered mobile number")
    }

    private fun getOtp(r: JSONObject): JSONObject {
        val me = user(r)
        val expected = loginOtps[me.id]
        if (expected == null) {
            resendOtp(r)          // first login attempt: issue one, the typed value cannot match yet
            fail("Invalid OTP")
        }
        if (r.s("OTP") != expected) fail("Invalid OTP")
        loginOtps.remove(me.id)
        return loginJson(me)
    }

    /** A member without a picture gets no "Picture" key. */
    private fun loginJson(m: Member): JSONObject {
        val first = m.name.substringBefore(" ")
        return ok("MemberID" to m.id, "Name" to m.name, "FirstName" to first, "LastName" to m.name.substringAfter(" ", ""),
            "Email" to m.email, "Mobile" to m.mobile, "Balance" to money(ewallet(m.id).balance), "Address" to m.address,
            "Picture" to m.picture.ifEmpty { null }, "DateOfBirth" to m.dob, "PackageID" to m.packageId, "MemberTypeID" to m.memberTypeId,
            "Password" to m.password, "stateid" to "${m.stateId}", "cityid" to "${m.cityId}", "cityname" to m.city.ifEmpty { districtName(m.cityId) },
            "district_name" to districtName(m.cityId), "state_name" to stateName(m.stateId), "pincode" to m.pincode)
    }

    private fun register(r: JSONObject): JSONObject {
        val sponsor = member(r.optString("SponsorId")) ?: fail("Invalid sponsor id")
        val name = r.s("MemberName")
        val mobile = r.s("Mobile")
        val password = r.optString("Password")
        val pos = r.s("Position").uppercase(Locale.US)
        if (name.isEmpty()) fail("Name is required")
        if (mobile.length < 10 || !mobile.all { it.isDigit() }) fail("Invalid mobile number")
        if (members.values.any { it.mobile == mobile }) fail("Mobile number is already registered")
        if (password.isEmpty()) fail("Password is required")
        if (pos != "L" && pos != "R") fail("Invalid position")
        var parent = sponsor
        while (true) parent = child(parent.id, pos) ?: break
        val id = "LKM" + ((members.keys.mapNotNull { it.drop(3).toIntOrNull() }.maxOrNull() ?: 100000) + 1)
        val m = Member(id, name, mobile, password).apply {
            sponsorId = sponsor.id; parentId = parent.id; position = pos; doj = today()
            email = r.s("Email"); dob = r.s("DOB"); gender = r.optString("Gender")
            address = r.s("Address"); city = r.s("City")
            stateId = r.s("StateId").toIntOrNull() ?: 0; cityId = r.s("DisttId").toIntOrNull() ?: 0
            pincode = r.s("PinCode"); pan = r.s("PanNo")
        }
        members[id] = m
        return loginJson(m).put("Message", "Registration successful. Your member id is $id")
    }

    private fun profile(m: Member) = ok("MemberID" to m.id, "FirstName" to m.name, "CareOfName" to m.careOf, "Email" to m.email,
        "memberDOB" to m.dob, "AdharNumber" to m.aadhar, "PanNumber" to m.pan, "stateid" to m.stateId, "cityid" to m.cityId,
        "Address" to m.address, "Mobile" to m.mobile, "password" to m.password, "BankerMasterID" to m.bankId,
        "AccountNumber" to m.accountNo, "IFSCCode" to m.ifsc, "BankBranch" to m.branch, "NFirstName" to m.nomineeName,
        "Relation" to m.nomineeRelation, "NomineeDOB" to m.nomineeDob, "Age" to m.nomineeAge, "SponsorID" to m.sponsorId,
        "sponsorName" to (members[m.sponsorId]?.name ?: ""))

    private fun updateProfile(r: JSONObject): JSONObject {
        val m = user(r)
        val mobile = r.s("Mobile")
        if (r.s("FirstName").isEmpty() || mobile.isEmpty()) fail("Name and mobile are required")
        if (members.values.any { it !== m && it.mobile == mobile }) fail("Mobile number is already registered")
        val bank = r.s("BankerMasterID").toIntOrNull()?.takeIf { b -> banks.any { it.id == b } } ?: fail("Invalid bank")
        val state = r.s("StateID").toIntOrNull()?.takeIf { st -> states.any { it.id == st } } ?: fail("Invalid state")
        m.apply {
            name = r.s("FirstName"); careOf = r.s("Careof"); stateId = state; cityId = r.s("CityID").toIntOrNull() ?: 0
            city = districtName(cityId); dob = r.s("DOB"); email = r.s("Email"); this.mobile = mobile; aadhar = r.s("Adharno")
            pan = r.s("PanNumber"); address = r.s("Address"); bankId = bank; accountNo = r.s("AccountNumber"); ifsc = r.s("IFSCCode")
            branch = r.s("BankBranch"); nomineeName = r.s("NomineeName"); nomineeRelation = r.s("nRelation")
            nomineeDob = r.s("nDOB"); nomineeAge = r.s("nAge")
        }
        return ok("Message" to "Profile updated successfully")
    }

    // ---------------------------------------------------------------- MLM dashboard and reports

    private fun dashboard(me: Member): JSONObject {
        val direct = members.values.filter { it.sponsorId == me.id }
        val left = leg(me, "L")
        val right = leg(me, "R")
        val down = (left + right).map { it.first }
        val e = ewallet(me.id)
        return ok("MemberStatus" to (if (me.active) "Active" else "Inactive"),
            "DirectMembers" to "${direct.size}", "ActiveDirect" to "${direct.count { it.active }}",
            "InActiveDirect" to "${direct.count { !it.active }}", "DownlineMember" to "${down.size}",
            "ActiveDownline" to "${down.count { it.active }}", "InActiveDownline" to "${down.count { !it.active }}",
            "PinWalletBalance" to money(pinWallet(me.id).balance), "EWalletBalance" to money(e.balance),
            "LeftPV" to money(pv(left)), "RightPV" to money(pv(right)),
            "TotalDebit" to money(e.debit), "TotalCredit" to money(e.credit), "TotalBalance" to money(e.credit - e.debit))
    }

    private fun team(method: String, r: JSONObject): JSONObject {
        val me = user(r)
        val type = r.s("Type").lowercase(Locale.US)
        val level = r.s("level")
        val rows: List<Pair<Member, Int>> = when (method) {
            "GetDirectSummarry" -> members.values.filter { it.sponsorId == me.id }.map { it to 1 }
            "GetDownlineSummarry" -> leg(me, "L") + leg(me, "R")
            else -> when (type) { "left" -> leg(me, "L"); "right" -> leg(me, "R"); else -> leg(me, "L") + leg(me, "R") }
        }
        return page(r, rows.filter { (m, depth) ->
            inRange(r, m.doj) && (level.isEmpty() || level == "$depth") &&
                (type != "active" || m.active) && (type != "inactive" || !m.active)
        }.sortedByDescending { it.first.doj }.map { (m, depth) ->
            obj("MemberId" to m.id, "Name" to m.name, "Mobile" to m.mobile, "PackageName" to packageName(m.packageId),
                "DOJ" to fmt(m.doj), "SponsorID" to m.sponsorId, "SponsorName" to (members[m.sponsorId]?.name ?: ""),
                "PanNumber" to m.pan, "Status" to (if (m.active) "Active" else "Inactive"), "Level" to "$depth")
        })
    }

    private fun income(method: String, r: JSONObject): JSONObject {
        val me = user(r)
        val level = r.s("level")
        return page(r, incomes.filter {
            it.kind == method && it.memberId == me.id && inRange(r, it.date) && (level.isEmpty() || it.fields["level_no"] == level)
        }.sortedByDescending { it.date }.map { i ->
            JSONObject().apply { i.fields.forEach { (k, v) -> put(k, v) } }.put(INCOME_DATE.getValue(method), fmt(i.date))
        })
    }

    private fun ledger(method: String, r: JSONObject): JSONObject {
        val me = user(r)
        val pin = method == "GetPinWalletTransectionList"
        val w = if (pin) pinWallet(me.id) else ewallet(me.id)
        return page(r, w.rows.filter { inRange(r, it.date) }.reversed().map {
            obj("date" to fmt(it.date), "narration" to it.narration, (if (pin) "amount_factor" else "amount") to money(it.amount),
                "balance" to money(it.balance))
        })
    }

    private fun withdrawalList(r: JSONObject): JSONObject {
        val me = user(r)
        val status = r.s("Status")
        return page(r, withdrawals.filter {
            it.memberId == me.id && inRange(r, it.date) && (status.isEmpty() || it.status.equals(status, true))
        }.sortedByDescending { it.date }.map {
            obj("name" to me.name, "amount" to money(it.amount), "banker_name" to it.bankName, "account_no" to it.accountNo,
                "ifsc_code" to it.ifsc, "bank_branch" to it.branch, "request_date" to fmt(it.date), "status" to it.status)
        })
    }

    // ---------------------------------------------------------------- pins and packages

    private fun issuePin(owner: String, packageId: String): Pin {
        val n = (pins.mapNotNull { it.id.toIntOrNull() }.maxOrNull() ?: 0) + 1
        val p = Pin("$n", String.format(Locale.US, "SR%05d", n), "${1000000000L + (random.nextDouble() * 8999999999L).toLong()}", packageId, owner)
        pins.add(p)
        return p
    }

    private fun pinRequest(r: JSONObject): JSONObject {
        val me = user(r)
        val pkg = packages[r.s("PackageId")]?.takeIf { it.id != "1" } ?: fail("Invalid package")
        val qty = r.s("Quantity").toIntOrNull()?.takeIf { it > 0 } ?: fail("Invalid quantity")
        val total = pkg.price * qty
        val sent = r.s("Amount").toDoubleOrNull()
        if (sent != null && Math.abs(sent - total) > 0.01) fail("Amount does not match package price")
        val mode = r.s("PaymentMode")
        if (mode !in listOf("Cash", "Pin Wallet", "Cheque", "NEFT", "RTGS", "IMPS")) fail("Invalid payment mode")
        if (mode != "Cash" && mode != "Pin Wallet") {
            if (banks.none { "${it.id}" == r.s("BankId") }) fail("Invalid bank")
            if (r.optString("Cheque/TransferId").isBlank() || r.optString("Cheque/TransferDate").isBlank()) fail("Cheque/transfer details are required")
            if (r.optString("Screenshot").isBlank()) fail("Screenshot is required")
        }
        val issued = mutableListOf<String>()
        if (mode == "Pin Wallet") {
            val w = pinWallet(me.id)
            if (w.balance < total) fail("Insufficient pin wallet balance")
            w.post(-total, "Pin purchase: $qty x ${pkg.name}")
            repeat(qty) { issued.add(issuePin(me.id, pkg.id).id) }
        }
        val req = PinRequest(pinRequests.size + 1, me.id, mode, pkg.id, qty, total, r.optString("BankId"),
            r.optString("Cheque/TransferId"), r.optString("Cheque/TransferDate"), r.optString("Screenshot").length,
            today(), if (issued.isEmpty()) "Pending" else "Approved", issued)
        pinRequests.add(req)
        return ok("Message" to if (issued.isEmpty()) "Pin request #${req.id} submitted" else "$qty pin(s) issued")
    }

    private fun pinList(r: JSONObject): JSONObject {
        val me = user(r)
        val status = r.s("Status").ifEmpty { "Available" }
        val list = pins.filter { it.ownerId == me.id && it.status.equals(status, true) }
        if (list.isEmpty() || r.optInt("NoOfRecords", 0) > 0) fail("No pins found")
        return ok("data" to JSONArray(list.map {
            obj("pin_master_id" to it.id, "serial_number" to it.serial, "pin_number" to it.number,
                "package_name" to packageName(it.packageId), "for_member_iD" to it.forMemberId,
                "for_member_name" to (members[it.forMemberId]?.name ?: ""), "pin_status" to it.status, "status" to it.status)
        }))
    }

    private fun pinTransfer(r: JSONObject): JSONObject {
        val me = user(r)
        val to = member(r.optString("ToMemberId")) ?: fail("Invalid member id")
        if (to === me) fail("You cannot transfer pins to yourself")
        val arr = r.optJSONArray("PinMasterId") ?: JSONArray()
        val list = (0 until arr.length()).map { i ->
            val id = arr.optJSONObject(i)?.optString("PinMasterID") ?: ""
            val p = pins.firstOrNull { it.id == id }
            if (p == null || p.ownerId != me.id) fail("Pin $id does not belong to you")
            if (p.status != "Available") fail("Pin $id is already used")
            p
        }
        if (list.isEmpty()) fail("Select at least one pin")
        list.forEach { it.ownerId = to.id; it.date = today() }
        return ok("Message" to "${list.size} pin(s) transferred to ${to.name} (${to.id})")
    }

    private fun packageRequest(r: JSONObject): JSONObject {
        val me = user(r)
        if (r.optString("CurrentPassword") != me.password) fail("Current password is incorrect")
        val pkg = packages[r.s("UpgardePackageId")]?.takeIf { it.id != "1" } ?: fail("Invalid package")
        if (pkg.id == me.packageId) fail("You already have this package")
        val req = PackageRequest(packageRequests.size + 1, me.id, pkg.id, today())
        packageRequests.add(req)
        return ok("Message" to "Upgrade request to ${pkg.name} submitted")
    }

    /** Spends the requesting member's pin on the member named by MemberId, who takes the pin's package. */
    private fun activate(r: JSONObject): JSONObject {
        val me = user(r)
        val target = member(r.s("MemberId")) ?: fail("Invalid member id")
        val pkg = packages[r.s("PackageId")] ?: fail("Invalid package")
        val product = pkg.products.firstOrNull { it.id == r.s("ProductId") } ?: fail("Invalid product")
        val deliver = r.s("DeliverByProduct")
        if (deliver != "Self" && deliver != "Courier") fail("Select delivery mode")
        val pin = pins.firstOrNull { it.number == r.s("PinNumber") } ?: fail("Invalid pin number")
        if (pin.ownerId != me.id) fail("This pin does not belong to you")
        if (pin.status != "Available") fail("This pin is already used")
        if (pin.packageId != pkg.id) fail("This pin is not for ${pkg.name}")
        pin.status = "Used"; pin.forMemberId = target.id; pin.date = today()
        target.packageId = pkg.id
        activations.add(Activation(target.id, pin.id, pkg.id, product.id, deliver, today()))
        return ok("Message" to "Activated with ${pkg.name} (${product.name})")
    }

    // ---------------------------------------------------------------- wallets

    private fun walletOtp(r: JSONObject): JSONObject {
        val me = user(r)
        val amt = amount(r.optString("Amount"))
        val to = member(r.optString("ToMemberId")) ?: fail("Invalid member id")
        if (to === me) fail("You cannot transfer to yourself")
        val name = r.s("walletName")
        val w = when {
            name.equals("E-Wallet", true) -> ewallet(me.id)
            name.equals("Pin Wallet", true) -> pinWallet(me.id)
            else -> fail("Select a valid wallet")
        }
        if (w.balance < amt) fail("Insufficient balance")
        val code = otp()
        walletOtps[me.id] = code
        otps[me.id] = code
        verifiedTransfers.remove(me.id)
        println("[stub] wallet OTP for ${me.id} (${me.mobile}): $code")
        return ok("Description" to "OTP sent to your registered mobile number")
    }

    private fun transfer(r: JSONObject): JSONObject {
        val me = user(r)
        if (me.id !in verifiedTransfers) fail("OTP not verified")
        val amt = amount(r.optString("Amount"))
        val to = member(r.optString("ToMemberId")) ?: fail("Invalid member id")
        if (to === me) fail("You cannot transfer to yourself")
        val name = r.s("walletName")
        val (from, dest) = when {
            name.equals("E-Wallet", true) -> ewallet(me.id) to ewallet(to.id)
            name.equals("Pin Wallet", true) -> pinWallet(me.id) to pinWallet(to.id)
            else -> fail("Invalid wallet")
        }
        if (from.balance < amt) fail("Insufficient balance")
        from.post(-amt, "Transfer to ${to.id}")
        dest.post(amt, "Transfer from ${me.id}")
        verifiedTransfers.remove(me.id)
        return ok("Description" to "Rs. ${money(amt)} transferred to ${to.name} (${to.id})")
    }

    /** Choice: the amount is debited from the e-wallet at request time; the request stays "Pending". */
    private fun withdraw(r: JSONObject): JSONObject {
        val me = user(r)
        val amt = amount(r.optString("WithdrawalAmount"))
        val w = ewallet(me.id)
        if (amt > w.balance) fail("Insufficient balance")
        if (me.bankId == 0 || me.accountNo.isEmpty()) fail("Please update your bank details in your profile")
        val req = Withdrawal(withdrawals.size + 1, me.id, amt, today(), "Pending",
            banks.firstOrNull { it.id == me.bankId }?.name ?: "", me.accountNo, me.ifsc, me.branch)
        withdrawals.add(req)
        w.post(-amt, "Withdrawal request #${req.id}")
        return ok("Message" to "Withdrawal request of Rs. ${money(amt)} submitted")
    }

    private fun addFund(r: JSONObject): JSONObject {
        val me = user(r)
        val amt = amount(r.optString("Amount"))
        val pid = r.s("PaymentID")
        if (pid.isEmpty()) fail("Payment id is missing")
        if (fundAdditions.any { it.paymentId == pid }) fail("Payment already credited")
        fundAdditions.add(FundAddition(me.id, amt, pid, today()))
        ewallet(me.id).post(amt, "Fund added ($pid)")
        return ok("Message" to "Rs. ${money(amt)} added to your wallet")
    }

    private fun recharge(r: JSONObject): JSONObject {
        val me = user(r)
        val amt = amount(r.optString("Amount"))
        val number = r.s("Number")
        if (number.isEmpty()) fail("Invalid number")
        val gateway = r.optDouble("PaymentGetwayAmount", 0.0).takeUnless { it.isNaN() } ?: 0.0
        val fromWallet = Math.max(0.0, amt - gateway)
        val w = ewallet(me.id)
        if (w.balance < fromWallet) fail("Insufficient balance")
        val txn = "TXN" + System.currentTimeMillis() + recharges.size
        if (fromWallet > 0) w.post(-fromWallet, "Recharge of $number (${r.optString("OperatorName")})")
        recharges.add(Recharge(txn, me.id, r.optString("ServiceTypeCode"), r.optString("OperatorName"), number, amt,
            fromWallet, gateway, r.optString("PaymentID"), today()))
        return ok("Number" to number, "Amount" to money(amt), "RechargeStatus" to "Success", "TransactionID" to txn,
            "Description" to "Recharge of Rs. ${money(amt)} for $number successful")
    }

    // ---------------------------------------------------------------- shop

    private fun shopPage(r: JSONObject): JSONObject {
        val sub = r.s("SubCategoryId")
        if (subCategories.none { it.id == sub }) fail("Invalid sub category")
        val p = r.optInt("NoOfRecords", 0)
        return ok("Data" to JSONArray(products.values.filter { it.subCategoryId == sub }.drop(p * SHOP_PAGE).take(SHOP_PAGE).map {
            obj("id" to it.id, "product_name" to it.name, "price" to money(it.price), "Old_price" to money(it.oldPrice),
                "image" to it.image, "stock_quantity" to it.stock, "Descriptions" to it.descriptions)
        }))
    }

    /** qty as a JSON number adds that many to the line; as a string it sets the absolute quantity. */
    private fun addToCart(r: JSONObject): JSONObject {
        // carts are kept by member id, as getCart reads them
        val me = members[r.s("UserId")] ?: fail("Invalid member id")
        val p = products[r.s("ItemId")] ?: fail("Invalid product")
        val cart = cart(me.id)
        val raw = r.opt("qty")
        val q = when (raw) {
            is Number -> (cart[p.id] ?: 0) + raw.toInt()
            is String -> raw.trim().toIntOrNull() ?: fail("Invalid quantity")
            else -> (cart[p.id] ?: 0) + 1
        }
        if (q <= 0) fail("Invalid quantity")
        if (p.stock <= 0) fail("Out of stock")
        if (q > p.stock) fail("Only ${p.stock} in stock")
        cart[p.id] = q
        return ok("Message" to if (raw is String) "Cart updated" else "Added to cart")
    }

    private fun cartLines(memberId: String) = cart(memberId).mapNotNull { (id, q) ->
        products[id]?.let { Line(it.id, it.name, it.image, q, it.price, it.cgst, it.sgst, it.igst, it.pv) }
    }

    private fun lineJson(l: Line) = obj("ProductId" to l.productId, "ProductName" to l.name, "Quantity" to "${l.qty}",
        "Price" to money(l.price), "TotalAmount" to money(l.total), "CGST%" to num(l.cgstPer), "SGST%" to num(l.sgstPer),
        "IGST%" to num(l.igstPer), "CGSTAmount" to money(l.cgst), "SGSTAmount" to money(l.sgst), "IGSTAmount" to money(l.igst),
        "Discount" to money(l.discount), "NetAmount" to money(l.net), "PV" to money(l.pv), "Image" to l.image)

    private fun submitOrder(r: JSONObject): JSONObject {
        val me = user(r)
        val lines = cartLines(me.id)
        if (lines.isEmpty()) fail("Your cart is empty")
        lines.forEach { if (it.qty > products.getValue(it.productId).stock) fail("${it.name} is out of stock") }
        lines.forEach { products.getValue(it.productId).stock -= it.qty }
        fun s(k: String, d: String) = r.s(k).ifEmpty { d }
        val n = (orders.mapNotNull { it.id.toIntOrNull() }.maxOrNull() ?: 0) + 1
        val o = Order("$n", String.format(Locale.US, "ORD%05d", n), me.id, today(), lines,
            paymentMode = s("PaymentMode", "Cash On Delivery"), shipName = s("ShippingName", me.name),
            shipMobile = s("ShippingMobile", me.mobile), shipEmail = s("ShippingEmail", me.email),
            shipAddress = s("ShippingAddress", me.address), shipPincode = s("ShippingPincode", me.pincode),
            shipStateId = s("ShippingStateId", "${me.stateId}"), shipDistrictId = s("ShippingDistrictId", "${me.cityId}"))
        orders.add(o)
        cart(me.id).clear()
        return ok("Message" to "Order ${o.orderId} placed successfully", "OrderID" to o.orderId)
    }

    private fun orderList(r: JSONObject): JSONObject {
        val me = user(r)
        val status = r.s("Status")
        val payment = r.s("PaymentType")
        val list = orders.filter {
            it.memberId == me.id && inRange(r, it.date) && (status.isEmpty() || it.status.equals(status, true)) &&
                (payment.isEmpty() || it.paymentType.equals(payment, true))
        }.sortedByDescending { it.date }
        if (list.isEmpty()) fail("No orders found")
        return ok("Data" to JSONArray(list.map { o ->
            fun flag(vararg s: String) = if (o.status in s) "1" else "0"
            val approved = flag("Approved", "Shipped", "Delivered")
            obj("ID" to o.id, "OrderID" to o.orderId, "MsrNo" to o.memberId.drop(3), "MemberID" to o.memberId,
                "FirstName" to o.shipName, "StateName" to stateName(o.shipStateId.toIntOrNull() ?: 0), "SellerType" to "Company",
                "CityName" to districtName(o.shipDistrictId.toIntOrNull() ?: 0), "Address" to o.shipAddress,
                "NetAmount" to money(o.netAmount), "AddDate" to fmt(o.date), "PinCode" to o.shipPincode, "IsApprove" to approved,
                "ApproveDate" to "", "IsShipped" to flag("Shipped", "Delivered"), "IsApproveBySeller" to approved,
                "ApproveDateBySeller" to "", "SellerApprovedStatus" to o.status, "DeliverDate" to "", "ToSellerID" to "Company",
                "IsReject" to flag("Rejected"), "RejectDate" to "", "ShipDate" to "", "IsDeliver" to flag("Delivered"),
                "ToSellerType" to "Company", "IsSuccess" to (if (o.paymentType == "Success") "1" else "0"),
                "IsFailed" to (if (o.paymentType == "Failure") "1" else "0"))
        }))
    }

    // ---------------------------------------------------------------- seed

    private fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    private fun load(s: JSONObject) {
        val now = today()
        fun JSONObject.date() = now.minusDays(optLong("daysAgo"))
        company = s.optJSONObject("company") ?: JSONObject()
        s.optJSONArray("states").objs().forEach { st ->
            states.add(State(st.getInt("id"), st.getString("name"), st.optJSONArray("districts").objs().map { District(it.getInt("id"), it.getString("name")) }))
        }
        s.optJSONArray("banks").objs().forEach { banks.add(Bank(it.getInt("id"), it.getString("name"))) }
        s.optJSONArray("packages").objs().forEach { p ->
            packages[p.getString("id")] = Package(p.getString("id"), p.getString("name"), p.optDouble("price", 0.0), p.optDouble("pv", 0.0),
                p.optJSONArray("products").objs().map { PackageProduct(it.getString("id"), it.getString("name"), it.optDouble("price", 0.0)) })
        }
        s.optJSONArray("members").objs().forEach { o ->
            fun t(k: String) = o.optString(k)
            members[t("id")] = Member(t("id"), t("name"), t("mobile"), t("password")).apply {
                sponsorId = t("sponsor"); parentId = t("parent"); position = t("pos"); packageId = o.optString("package", "1")
                doj = o.date(); email = t("email"); dob = t("dob"); gender = t("gender"); address = t("address")
                stateId = o.optInt("state"); cityId = o.optInt("city"); city = districtName(cityId); pincode = t("pincode")
                pan = t("pan"); aadhar = t("aadhar"); careOf = t("careOf"); bankId = o.optInt("bank"); accountNo = t("account")
                ifsc = t("ifsc"); branch = t("branch"); nomineeName = t("nominee"); nomineeRelation = t("relation")
                nomineeDob = t("nomineeDob"); nomineeAge = t("nomineeAge")
            }
        }
        for ((key, map) in listOf("ewallet" to ewallets, "pinwallet" to pinWallets)) {
            s.optJSONArray(key).objs().sortedByDescending { it.optLong("daysAgo") }.forEach {
                map.getOrPut(it.getString("m")) { Wallet() }.post(it.getDouble("amount"), it.getString("narration"), it.date())
            }
        }
        s.optJSONArray("pins").objs().forEach {
            pins.add(Pin(it.getString("id"), it.getString("serial"), it.getString("number"), it.getString("package"), it.getString("m"),
                it.optString("status", "Available"), it.optString("for"), it.date()))
        }
        s.optJSONArray("withdrawals").objs().forEach {
            val m = members.getValue(it.getString("m"))
            withdrawals.add(Withdrawal(withdrawals.size + 1, m.id, it.getDouble("amount"), it.date(), it.getString("status"),
                banks.firstOrNull { b -> b.id == m.bankId }?.name ?: "", m.accountNo, m.ifsc, m.branch))
        }
        s.optJSONArray("incomes").objs().forEach { o ->
            val f = o.keys().asSequence().filter { it !in setOf("kind", "m", "daysAgo") }.associateWith { o.getString(it) }
            incomes.add(Income(o.getString("kind"), o.getString("m"), o.date(), f))
        }
        s.optJSONArray("categories").objs().forEach { categories.add(Category(it.getString("id"), it.getString("name"), it.getString("photo"))) }
        s.optJSONArray("subCategories").objs().forEach {
            subCategories.add(SubCategory(it.getString("id"), it.getString("cat"), it.getString("name"), it.getString("photo")))
        }
        s.optJSONArray("products").objs().forEach {
            products[it.getString("id")] = Product(it.getString("id"), it.getString("sub"), it.getString("name"), it.getDouble("price"),
                it.getDouble("oldPrice"), it.getInt("stock"), it.optDouble("cgst", 0.0), it.optDouble("sgst", 0.0),
                it.optDouble("igst", 0.0), it.optDouble("pv", 0.0), it.getString("image"), it.getString("desc"))
        }
        s.optJSONArray("orders").objs().forEach { o ->
            val m = members.getValue(o.getString("m"))
            val lines = o.optJSONArray("lines").objs().map {
                val p = products.getValue(it.getString("p"))
                Line(p.id, p.name, p.image, it.getInt("qty"), p.price, p.cgst, p.sgst, p.igst, p.pv)
            }
            val n = orders.size + 1
            orders.add(Order("$n", String.format(Locale.US, "ORD%05d", n), m.id, o.date(), lines, o.optString("status", "Pending"),
                shipName = m.name, shipMobile = m.mobile, shipEmail = m.email, shipAddress = m.address, shipPincode = m.pincode,
                shipStateId = "${m.stateId}", shipDistrictId = "${m.cityId}"))
        }
    }

    companion object {
        const val PAGE = 10
        const val SHOP_PAGE = 4
        private val DMY = DateTimeFormatter.ofPattern("d/M/yyyy")
        private val OUT = DateTimeFormatter.ofPattern("dd/MM/yyyy")
        private val ARRAY_METHODS = setOf("GetCompanyLogo", "walletOtp", "DeductBalance", "Recharge")
        private val MESSAGE_METHODS = setOf("PackageRequest", "IsActiveMember", "MemberActivation", "ManageWithdrawlRequest", "PinTransfer")
        private val INCOME_DATE = mapOf("GetBinaryClosingReport" to "generate_date", "GetRoyaltyBonusIncome" to "paid_date",
            "GetRewardIncomeReport" to "achieve_date", "GetBronjaIncomeReport" to "achieve_date", "GetLevelIncomeReport" to "paid_date")
    }
}
