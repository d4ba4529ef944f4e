/*
 * Stand-in for the CRM server, which cannot be had here: a small working replacement on the JDK's
 * com.sun.net.httpserver for every call ApiService makes. It holds seed data in memory, issues
 * tokens on login and drops them on logout, and computes every answer from that data. The port
 * comes from the setting crm.port (default 8080); it listens on loopback only.
 */
package com.example.crm.stub

import com.example.crm.data.AuthTokens
import com.example.crm.data.Contact
import com.example.crm.data.CrmDashboard
import com.example.crm.data.CrmWorkbench
import com.example.crm.data.Customer
import com.example.crm.data.DashboardBlock
import com.example.crm.data.DashboardFollowBlock
import com.example.crm.data.DashboardOppBlock
import com.example.crm.data.FollowUp
import com.example.crm.data.LoginRequest
import com.example.crm.data.NameCount
import com.example.crm.data.Opportunity
import com.example.crm.data.PageResult
import com.example.crm.data.Profile
import com.example.crm.data.StageCount
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

private class User(val profile: Profile, val password: String)

/** Thrown by a handler to answer with status and {"message"}. */
private class Fail(val status: Int, message: String) : Exception(message)

class CrmStubServer(port: Int) {
    private val json = Json { ignoreUnknownKeys = true }
    private val now = LocalDateTime.now().withNano(0)
    private fun daysAgo(days: Long, hour: Long = 9) = now.minusDays(days).withHour(hour.toInt()).withMinute(0).toString()

    private val users = listOf(
        User(Profile(1, "zhangwei", "张伟"), "123456"),
        User(Profile(2, "lina", "李娜"), "123456"),
        User(Profile(3, "wangqiang", "王强"), "123456"),
    )
    private val stages = listOf("LEAD", "PROPOSAL", "NEGOTIATION", "WON", "LOST")
    private val customers = listOf(
        arrayOf("星辰科技有限公司", "FOLLOWING", "A", "软件", "13800001111", "官网", "北京市海淀区", "1", "年度采购预算已批"),
        arrayOf("蓝海贸易公司", "POTENTIAL", "B", "贸易", "13900002222", "展会", "上海市浦东新区", "1", ""),
        arrayOf("远山制造集团", "DEAL", "A", "制造", "13700003333", "转介绍", "苏州市工业园区", "2", "老客户，续约中"),
        arrayOf("青木教育", "FOLLOWING", "C", "", "13600004444", "官网", "杭州市西湖区", "2", ""),
        arrayOf("华宇物流", "LOST", "B", "物流", "13500005555", "电话营销", "广州市白云区", "3", "已转向竞品"),
        arrayOf("锦程医疗器械", "POTENTIAL", "A", "医疗", "13400006666", "展会", "深圳市南山区", "3", ""),
        arrayOf("北辰能源", "DEAL", "B", "能源", "13300007777", "转介绍", "天津市滨海新区", "1", ""),
        arrayOf("云帆传媒", "FOLLOWING", "C", "传媒", "13200008888", "官网", "成都市高新区", "2", ""),
    ).mapIndexed { i, c ->
        val owner = users[c[7].toInt() - 1].profile.name
        Customer(i + 1L, c[0], c[1], c[2], c[3], c[4], "contact${i + 1}@example.com", c[5], c[6], owner, c[8], daysAgo(i * 9L + 2))
    }
    private val contacts = customers.flatMap { c ->
        listOf(Contact(c.id * 2 - 1, c.id, "${c.name.take(1)}经理", "采购经理", c.phone), Contact(c.id * 2, c.id, "${c.name.take(1)}总", "总经理", "010-8000${c.id}"))
    }
    private val followUps = (1..16L).map { i ->
        val c = customers[((i - 1) % customers.size).toInt()]
        FollowUp(i, c.id, c.name, listOf("电话沟通需求", "上门拜访演示", "发送报价单", "确认合同条款")[(i % 4).toInt()], c.ownerName, daysAgo(i, 8 + i % 9))
    }
    private val opportunities = (1..45L).map { i ->
        val c = customers[((i - 1) % customers.size).toInt()]
        val stage = stages["00102130421"[((i - 1) % 11).toInt()].digitToInt()]
        val probability = mapOf("LEAD" to 10, "PROPOSAL" to 40, "NEGOTIATION" to 70, "WON" to 100, "LOST" to 0).getValue(stage)
        Opportunity(i, "${c.name.take(2)}项目${i}期", c.id, c.name, 10000.0 * (i % 7 + 1), probability, stage,
            if (i % 4 == 0L) null else now.toLocalDate().plusDays(i * 3).toString())
    }

    /** access token to user */
    private val sessions = ConcurrentHashMap<String, User>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { ex ->
            val (status, body) = try {
                val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                    it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
                }
                200 to route(ex.requestMethod, ex.requestURI.path.trim('/').split('/'), query,
                    ex.requestHeaders.getFirst("Authorization"), ex.requestBody.readBytes().decodeToString())
            } catch (e: Fail) {
                e.status to """{"message":${json.encodeToString(e.message)}}"""
            } catch (e: Exception) {
                400 to """{"message":${json.encodeToString("请求有误：${e.message}")}}"""
            }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    /** The port bound, useful when 0 asked for a free one. */
    val port get() = server.address.port

    fun stop() = server.stop(0)

    private fun <T> page(items: List<T>, query: Map<String, String>): PageResult<T> {
        val page = query["page"]?.toInt() ?: 1
        val size = query["size"]?.toInt() ?: 20
        return PageResult(items.drop((page - 1) * size).take(size), items.size.toLong(), page, size)
    }

    private fun countBy(key: (Customer) -> String) = customers.groupingBy(key).eachCount().map { NameCount(it.key, it.value.toLong()) }

    private fun customer(id: String) = customers.find { it.id == id.toLong() } ?: throw Fail(404, "客户不存在")

    private fun route(method: String, p: List<String>, q: Map<String, String>, auth: String?, body: String): String {
        if (method == "POST" && p == listOf("auth", "login")) {
            val req = json.decodeFromString<LoginRequest>(body)
            val user = users.find { it.profile.account == req.account && it.password == req.password }
                ?: throw Fail(401, "账号或密码错误")
            val tokens = AuthTokens(UUID.randomUUID().toString(), UUID.randomUUID().toString())
            sessions[tokens.accessToken] = user
            return json.encodeToString(tokens)
        }
        val token = auth?.removePrefix("Bearer ")
        val user = token?.let { sessions[it] } ?: throw Fail(401, "登录已失效，请重新登录")
        return when {
            method == "POST" && p == listOf("auth", "logout") -> {
                sessions.remove(token)
                "{}"
            }
            method != "GET" -> throw Fail(405, "不支持的请求")
            p == listOf("auth", "me") -> json.encodeToString(user.profile)
            p == listOf("customers") -> json.encodeToString(page(customers.filter { c ->
                (q["keyword"]?.let { c.name.contains(it) || c.phone.contains(it) } ?: true) &&
                    (q["status"]?.let { c.status == it } ?: true) && (q["level"]?.let { c.level == it } ?: true)
            }, q))
            p == listOf("customers", "brief") -> json.encodeToString(customers)
            p.size == 2 && p[0] == "customers" -> json.encodeToString(customer(p[1]))
            p.size == 3 && p[0] == "customers" && p[2] == "contacts" -> json.encodeToString(contacts.filter { it.customerId == customer(p[1]).id })
            p.size == 3 && p[0] == "customers" && p[2] == "follow-ups" ->
                json.encodeToString(followUps.filter { it.customerId == customer(p[1]).id }.sortedByDescending { it.createdAt })
            p == listOf("follow-ups", "recent") ->
                json.encodeToString(followUps.sortedByDescending { it.createdAt }.take(q["limit"]?.toInt() ?: 50))
            p == listOf("opportunities") -> json.encodeToString(page(opportunities.filter { o ->
                (q["keyword"]?.let { o.name.contains(it) || o.customerName.contains(it) } ?: true) &&
                    (q["stage"]?.let { o.stage == it } ?: true) && (q["customerId"]?.let { o.customerId == it.toLong() } ?: true)
            }, q))
            p.size == 2 && p[0] == "opportunities" ->
                json.encodeToString(opportunities.find { it.id == p[1].toLong() } ?: throw Fail(404, "商机不存在"))
            p == listOf("dashboard") -> json.encodeToString(CrmDashboard(
                DashboardBlock(customers.size.toLong(), customers.count { it.createdAt >= now.minusDays(30).toString() }.toLong()),
                DashboardOppBlock(opportunities.size.toLong(), opportunities.sumOf { it.amount }, opportunities.filter { it.stage == "WON" }.sumOf { it.amount }),
                DashboardFollowBlock(followUps.size.toLong(), followUps.count { it.createdAt >= now.minusDays(7).toString() }.toLong()),
            ))
            p == listOf("dashboard", "stages") -> json.encodeToString(stages.map { s ->
                opportunities.filter { it.stage == s }.let { StageCount(s, it.size.toLong(), it.sumOf { o -> o.amount }) }
            })
            p == listOf("dashboard", "sources") -> json.encodeToString(countBy { it.source })
            p == listOf("dashboard", "levels") -> json.encodeToString(countBy { it.level })
            p == listOf("workbench") -> {
                val mine = customers.filter { it.ownerName == user.profile.name }.map { it.id }.toSet()
                val opps = opportunities.filter { it.customerId in mine }
                val open = opps.filter { it.stage != "WON" && it.stage != "LOST" }
                json.encodeToString(CrmWorkbench(mine.size.toLong(), open.size.toLong(), open.sumOf { it.amount },
                    opps.filter { it.stage == "WON" }.sumOf { it.amount },
                    followUps.filter { it.customerId in mine }.sortedByDescending { it.createdAt }.take(5)))
            }
            else -> throw Fail(404, "接口不存在")
        }
    }
}

fun main() {
    val server = CrmStubServer(System.getProperty("crm.port", "8080").toInt())
    println("CRM stub server on http://localhost:${server.port}/")
}
