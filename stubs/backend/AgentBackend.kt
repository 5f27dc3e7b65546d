// Stand-in for the agent backend server that AgentApi calls: in-memory state, for the start and the tests.
package com.galtatec.bridgepay.agent.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

object AgentBackend {
    const val OTP_ABOVE = 10_000.0
    private const val PATH = "/api/agent/v1"
    private val OPEN = setOf("/agent/login", "/auth/otp/verify", "/auth/otp/resend",
        "/agent/register/start", "/agent/register", "/agent/register/status")
    private val DOCS = listOf("id_front" to "ID front", "id_back" to "ID back", "selfie" to "selfie",
        "business_permit" to "business permit")

    private class Fail(val http: Int, val code: String, msg: String) : Exception(msg)
    private class Agent(
        val id: Int, val code: String, val name: String, val msisdn: String, val pin: String, var float: Double,
        var state: String, val parent: Int?, val isSuper: Boolean = false, val signup: Boolean = false,
    ) { var note = "" }
    private class Cust(val name: String, var balance: Double, val pin: String)
    private class Chal(val agent: Int, val device: String?, var code: String) // device null: step-up OTP of a money move

    private class Req(val b: JSONObject, val token: String?) {
        val me: Agent get() = tokens[token]?.let { agents[it] } ?: throw Fail(401, "unauthorized", "Please sign in again.")
        fun s(k: String) = b.optString(k).trim()
        fun amount() = b.optDouble("amount", 0.0)
            .also { if (!(it > 0)) throw Fail(400, "invalid_amount", "Enter an amount above zero.") }
    }

    private val agents = linkedMapOf<Int, Agent>()
    private val custs = hashMapOf<String, Cust>()
    // Rows as the list endpoints reply them, keyed "statement/ID", "commissions/ID", "overrides/ID",
    // "operators/ID", "applications/ID" (ID = the agent they belong to).
    private val logs = hashMapOf<String, MutableList<JSONObject>>()
    private val alloc = hashMapOf<Int, Double>() // net float disbursed to each sub-agent
    private val devices = hashSetOf<String>() // "AGENTCODE|deviceId"
    private val tokens = hashMapOf<String, Int>()
    private val chals = hashMapOf<String, Chal>()
    private val signupCodes = hashMapOf<String, String>() // msisdn -> last code issued
    private var seq = 0
    private var appSeq = 0
    private val routes = hashMapOf<String, (Req) -> JSONObject>()

    val baseUrl: String by lazy {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "agent-backend").apply { isDaemon = true } }
        s.start()
        "http://127.0.0.1:${s.address.port}$PATH"
    }

    fun reset(): Unit = synchronized(this) {
        listOf(agents, custs, logs, alloc, tokens, chals, signupCodes).forEach { it.clear() }
        devices.clear(); seq = 0; appSeq = 0
        fun ag(id: Int, code: String, name: String, ms: String, pin: String, fl: Double, parent: Int?,
               state: String = "active", sup: Boolean = false) { agents[id] = Agent(id, code, name, ms, pin, fl, state, parent, sup) }
        ag(1, "AG1001", "Amina Wanjiru", "0712000001", "1234", 50000.0, 4)
        ag(2, "AG1002", "Chui Shop", "0712000012", "1234", 40000.0, 4)
        ag(3, "AG1003", "Dada Store", "0712000013", "1234", 1500.0, 4)
        ag(4, "SA2001", "Baraka Mwangi", "0722000001", "4321", 500000.0, null, sup = true)
        ag(5, "AG1009", "Faith Njeri", "0712000009", "1234", 10000.0, null, state = "kyc_pending")
        log("operators", 1).add(op(1, "Amina Wanjiru", "0712000001", "owner"))
        log("operators", 1).add(op(2, "Brian Otieno", "0712000002", "teller"))
        custs["0733000001"] = Cust("Wanjiku Kamau", 20000.0, "1111")
        custs["0733000002"] = Cust("Otieno Odhiambo", 3000.0, "2222")
        val a = agents.getValue(1)
        cash(a, "deposit", 2000.0, "out", "0733000001", 0.005, "2026-12-01 09:15")
        cash(a, "withdrawal", 1500.0, "in", "0733000002", 0.01, "2026-12-02 14:30")
    }

    fun trustDevice(agentCode: String, deviceId: String): Unit = synchronized(this) { devices += "$agentCode|$deviceId" }

    fun review(msisdn: String, approve: Boolean, note: String): Unit = synchronized(this) {
        val a = agents.values.first { it.signup && it.msisdn == msisdn }
        a.state = if (approve) "active" else "rejected"; a.note = note
    }

    private fun handle(ex: HttpExchange) {
        val (http, reply) = try {
            val path = ex.requestURI.path.removePrefix(PATH)
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val req = Req(if (text.isBlank()) JSONObject() else JSONObject(text),
                ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())
            200 to synchronized(this) {
                val h = routes[path] ?: throw Fail(404, "not_found", "Unknown endpoint.")
                // Paths outside OPEN need a token (req.me), and /superagent/* a super agent.
                if (path !in OPEN && !req.me.isSuper && path.startsWith("/superagent/"))
                    throw Fail(403, "not_super_agent", "This account is not a super agent.")
                h(req)
            }
        } catch (f: Fail) {
            f.http to obj("status" to "error", "message" to f.message, "code" to f.code)
        } catch (e: Exception) {
            500 to obj("status" to "error", "message" to e.toString(), "code" to "server_error")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.sendResponseHeaders(http, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun on(path: String, h: (Req) -> JSONObject) { routes[path] = h }
    private fun ok(d: JSONObject) = JSONObject().put("status", "ok").put("data", d)
    private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }
    private fun log(key: String, id: Int) = logs.getOrPut("$key/$id") { mutableListOf() }
    private fun list(r: Req, key: String, limit: Int = 100) =
        ok(obj(key to JSONArray(log(key, r.me.id).asReversed().take(r.b.optInt("limit", limit))))) // newest first
    private fun sum(key: String, id: Int, day: String = "") =
        r2(log(key, id).filter { it.getString("date").startsWith(day) }.sumOf { it.getDouble("amount") })
    private fun today(id: Int, vararg types: String) =
        log("statement", id).count { it.getString("type") in types && it.getString("date").startsWith(now().take(10)) }
    private fun op(id: Int, name: String, ms: String, role: String) =
        obj("id" to id, "name" to name, "msisdn" to ms, "role" to role, "active" to true)
    private fun r2(v: Double) = Math.round(v * 100) / 100.0
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())
    private fun code6() = "%06d".format(Random.nextInt(1_000_000))
    private fun ref() = "BP%06d".format(++seq)
    private fun otpInvalid() = Fail(400, "otp_invalid", "That code is not right.")
    private fun short(have: Double, amt: Double, msg: String = "Your float is too low.", code: String = "insufficient_float") {
        if (have < amt) throw Fail(409, code, msg)
    }
    private fun active(a: Agent) {
        if (a.state != "active") throw Fail(403, "kyc_pending", "Your account is still awaiting KYC approval.")
    }
    private fun pin4(p: String) { if (!p.matches(Regex("\\d{4}"))) throw Fail(400, "invalid_pin", "The PIN must be 4 digits.") }
    private fun fields(r: Req, vararg k: String) = k.map { r.s(it) }
        .also { if (it.any(String::isEmpty)) throw Fail(400, "missing_fields", "Please fill in every field.") }
    private fun subs(me: Agent) = agents.values.filter { it.parent == me.id }

    private fun challenge(a: Agent, device: String?): JSONObject {
        val id = UUID.randomUUID().toString(); val c = Chal(a.id, device, code6()); chals[id] = c
        return obj("otp_required" to true, "challenge_id" to id, "dev_code" to c.code,
            "hint" to "Enter the code sent to ${a.msisdn.take(2)}••••${a.msisdn.takeLast(4)}", "test_mode" to true)
    }

    private fun session(a: Agent): JSONObject {
        val t = UUID.randomUUID().toString(); tokens[t] = a.id
        return ok(obj("token" to t, "agent" to obj("name" to a.name, "is_super_agent" to a.isSuper,
            "tier" to if (a.isSuper) "super" else "outlet")))
    }

    private fun row(a: Agent, ref: String, type: String, amt: Double, dir: String, cp: String, date: String = now()) {
        log("statement", a.id).add(obj("code" to ref, "type" to type, "amount" to amt, "direction" to dir,
            "counterparty" to cp, "date" to date, "state" to "completed"))
    }

    // Deposit/withdrawal bookkeeping: statement row, commission, and the parent's 10% override.
    private fun cash(a: Agent, type: String, amt: Double, dir: String, cust: String, rate: Double,
                     date: String = now()): JSONObject {
        val ref = ref(); val c = r2(amt * rate)
        row(a, ref, type, amt, dir, cust, date)
        log("commissions", a.id).add(obj("kind" to type, "base" to amt, "amount" to c, "date" to date))
        a.parent?.let {
            log("overrides", it).add(obj("amount" to r2(c * 0.1), "base" to c, "kind" to type, "from_agent" to a.code, "date" to date))
        }
        return ok(obj("reference" to ref, "commission" to c, "float_balance" to a.float))
    }

    private fun xfer(from: Agent, to: Agent, amt: Double, ref: String, type: String) {
        from.float = r2(from.float - amt); to.float = r2(to.float + amt)
        row(from, ref, type, amt, "out", to.code); row(to, ref, type, amt, "in", from.code)
    }

    // Shared rule of buy/sell float, disburse and recall: PIN, amount, KYC, then step-up OTP above OTP_ABOVE.
    private fun move(r: Req, act: (Agent, Double, String) -> Unit): JSONObject {
        val me = r.me
        if (r.s("pin") != me.pin) throw Fail(403, "wrong_pin", "Wrong PIN.")
        val amt = r.amount(); active(me)
        val id = r.s("otp_challenge_id"); val code = r.s("otp_code")
        if (amt > OTP_ABOVE) {
            if (id.isEmpty() || code.isEmpty()) return ok(challenge(me, null))
            val c = chals[id]
            if (c == null || c.device != null || c.agent != me.id || c.code != code) throw otpInvalid()
        }
        val ref = ref(); act(me, amt, ref)
        if (amt > OTP_ABOVE) chals.remove(id) // used up only once the move went through
        return ok(obj("reference" to ref, "float_balance" to me.float))
    }

    private fun sub(me: Agent, r: Req) = agents[r.b.optInt("sub_agent_id")]?.takeIf { it.parent == me.id }
        ?: throw Fail(404, "unknown_sub_agent", "That sub-agent is not in your network.")

    private fun cust(r: Req) = custs[r.s("customer_msisdn")]
        ?: throw Fail(404, "customer_not_found", "No customer with that phone number.")

    init {
        on("/agent/login") { r ->
            val a = agents.values.find { it.code == r.s("agent_code") && it.msisdn == r.s("msisdn") && it.pin == r.s("pin") }
                ?: throw Fail(401, "invalid_credentials", "Wrong agent code, phone number or PIN.")
            when (a.state) {
                "pending" -> throw Fail(403, "application_pending", "Your application is still being reviewed.")
                "rejected" -> throw Fail(403, "application_rejected", "Your application was not approved. ${a.note}".trim())
            }
            val dev = r.s("device_id")
            if ("${a.code}|$dev" in devices) session(a) else ok(challenge(a, dev))
        }
        on("/auth/otp/verify") { r ->
            val id = r.s("challenge_id")
            val c = chals[id]?.takeIf { it.device != null && it.code == r.s("code") } ?: throw otpInvalid()
            chals.remove(id)
            val a = agents.getValue(c.agent); devices += "${a.code}|${c.device}"
            session(a)
        }
        on("/auth/otp/resend") { r ->
            val c = chals[r.s("challenge_id")] ?: throw Fail(404, "not_found", "That code has expired.")
            c.code = code6(); ok(obj("dev_code" to c.code))
        }

        on("/agent/dashboard") { r ->
            val me = r.me
            ok(obj("float_balance" to me.float, "currency" to "KES",
                "today_commission" to sum("commissions", me.id, now().take(10)),
                "total_commission" to sum("commissions", me.id),
                "today_deposits" to today(me.id, "deposit"), "today_withdrawals" to today(me.id, "withdrawal"),
                "operator" to (log("operators", me.id).find { it.getString("role") == "owner" }?.getString("name") ?: me.name),
                "agent_code" to me.code, "requires_kyc" to (me.state != "active")))
        }
        on("/agent/deposit") { r ->
            val me = r.me; active(me); val c = cust(r); val amt = r.amount()
            short(me.float, amt)
            me.float = r2(me.float - amt); c.balance = r2(c.balance + amt)
            cash(me, "deposit", amt, "out", r.s("customer_msisdn"), 0.005)
        }
        on("/agent/withdraw") { r ->
            val me = r.me; active(me); val c = cust(r); val amt = r.amount()
            if (r.s("customer_pin") != c.pin) throw Fail(403, "wrong_customer_pin", "The customer's PIN is wrong.")
            short(c.balance, amt, "The customer's balance is too low.", "insufficient_balance")
            c.balance = r2(c.balance - amt); me.float = r2(me.float + amt)
            cash(me, "withdrawal", amt, "in", r.s("customer_msisdn"), 0.01)
        }
        on("/agent/buy_float") { r ->
            move(r) { me, amt, ref -> me.float = r2(me.float + amt); row(me, ref, "buy_float", amt, "in", "bank") }
        }
        on("/agent/sell_float") { r ->
            move(r) { me, amt, ref ->
                short(me.float, amt)
                me.float = r2(me.float - amt); row(me, ref, "sell_float", amt, "out", "bank")
            }
        }
        on("/agent/register_customer") { r ->
            val (ms, name) = fields(r, "msisdn", "name", "id_number", "pin"); pin4(r.s("pin"))
            if (ms in custs) throw Fail(409, "customer_exists", "That customer already exists.")
            custs[ms] = Cust(name, 0.0, r.s("pin"))
            ok(obj("msisdn" to ms, "name" to name))
        }
        on("/agent/statement") { r -> list(r, "statement") }
        on("/agent/commissions") { r -> list(r, "commissions") }
        on("/agent/operators") { r -> ok(obj("operators" to JSONArray(log("operators", r.me.id)))) }
        on("/agent/operators/add") { r ->
            val ops = log("operators", r.me.id)
            val (name, ms) = fields(r, "name", "msisdn"); pin4(r.s("pin"))
            if (ops.any { it.getString("msisdn") == ms }) throw Fail(409, "operator_exists", "That operator already exists.")
            ops.add(op(ops.size + 1, name, ms, "teller"))
            ok(obj("id" to ops.size))
        }

        on("/superagent/dashboard") { r ->
            val me = r.me; val s = subs(me)
            ok(obj("name" to me.name, "agent_code" to me.code, "own_float" to me.float,
                "network_float" to r2(s.sumOf { it.float }), "float_disbursed" to r2(s.sumOf { alloc[it.id] ?: 0.0 }),
                "sub_agent_count" to s.size, "override_earned" to sum("overrides", me.id), "currency" to "KES"))
        }
        on("/superagent/subagents") { r ->
            ok(obj("sub_agents" to JSONArray(subs(r.me).map { s ->
                val earned = sum("commissions", s.id)
                obj("id" to s.id, "name" to s.name, "agent_code" to s.code, "float_balance" to s.float,
                    "float_allocated" to (alloc[s.id] ?: 0.0), "today_volume" to today(s.id, "deposit", "withdrawal"),
                    "commission_earned" to earned, "override_owed" to r2(earned * 0.1),
                    "health" to if (s.float < 5000) "low_float" else "ok", "state" to s.state)
            })))
        }
        on("/superagent/buy_bulk") { r ->
            val me = r.me; val amt = r.amount()
            me.float = r2(me.float + amt); row(me, ref(), "buy_bulk", amt, "in", "bank")
            ok(obj("float_balance" to me.float))
        }
        on("/superagent/disburse") { r ->
            move(r) { me, amt, ref ->
                val s = sub(me, r)
                short(me.float, amt)
                xfer(me, s, amt, ref, "disburse"); alloc[s.id] = r2((alloc[s.id] ?: 0.0) + amt)
            }
        }
        on("/superagent/recall") { r ->
            move(r) { me, amt, ref ->
                val s = sub(me, r)
                short(s.float, amt, "The sub-agent's float is too low.")
                xfer(s, me, amt, ref, "recall"); alloc[s.id] = r2((alloc[s.id] ?: 0.0) - amt)
            }
        }
        on("/superagent/overrides") { r -> list(r, "overrides") }
        on("/superagent/recruit") { r ->
            val me = r.me
            val f = fields(r, "business_name", "applicant_name", "msisdn", "business_reg_no", "kra_pin", "id_number")
            short(me.float, r.b.optDouble("starter_float", 0.0))
            val ref = "APP-%04d".format(++appSeq)
            log("applications", me.id).add(obj("reference" to ref, "business_name" to f[0], "msisdn" to f[2],
                "state" to "submitted", "agent_code" to ""))
            ok(obj("reference" to ref))
        }
        on("/superagent/applications") { r -> list(r, "applications") }

        // Self-serve signup (no token). A rejected applicant may apply again with the same number.
        on("/agent/register/start") { r ->
            val (ms) = fields(r, "msisdn", "business_name")
            if (agents.values.any { it.msisdn == ms && it.state != "rejected" })
                throw Fail(409, "already_registered", "This phone number is already registered.")
            val code = code6(); signupCodes[ms] = code
            ok(obj("dev_code" to code)).put("debug_otp", code)
        }
        on("/agent/register") { r ->
            val ms = r.s("msisdn")
            if (signupCodes[ms] != r.s("otp")) throw otpInvalid()
            val docs = r.b.optJSONObject("documents") ?: JSONObject()
            val missing = DOCS.filter { docs.optString(it.first).isBlank() }
            if (missing.isNotEmpty())
                throw Fail(400, "kyc_incomplete", "Missing documents: ${missing.joinToString(", ") { it.second }}.")
            for ((k, w) in DOCS) {
                val img = try {
                    ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(docs.getString(k))))
                } catch (e: Exception) { null }
                if (img == null || img.width < 200 || img.height < 200)
                    throw Fail(400, "document_rejected", "The $w photo is unreadable or too small — please retake it.")
            }
            val (name) = fields(r, "full_name", "id_number", "pin")
            agents.values.removeAll { it.msisdn == ms && it.state == "rejected" }
            val id = agents.keys.max() + 1
            val a = Agent(id, "AG${1004 + id}", name, ms, r.s("pin"), 0.0, "pending", null, signup = true)
            agents[id] = a; signupCodes.remove(ms)
            ok(obj("agent_code" to a.code, "status" to "pending"))
        }
        on("/agent/register/status") { r ->
            val a = agents.values.find { it.signup && it.msisdn == r.s("msisdn") }
                ?: throw Fail(404, "not_found", "No application for this phone number.")
            ok(obj("status" to if (a.state == "active") "approved" else a.state, "agent_code" to a.code, "review_note" to a.note))
        }
        reset()
    }
}
