/*
 * The rules CrmRepository rests on, through the real ApiService and the server stand-in.
 */
package com.example.crm

import com.example.crm.core.AppGraph
import com.example.crm.core.network.ApiException
import com.example.crm.data.CrmDashboard
import com.example.crm.data.DashboardOppBlock
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CrmRepositoryTest : StubTest() {
    private val repo get() = AppGraph.repository

    @Test
    fun loginTrimsTheAccountAndPublishesTheProfile() = runBlocking {
        // The stub matches the account exactly, so this login succeeds only if the spaces are
        // trimmed before sending.
        repo.login("  zhangwei ", "123456")
        assertEquals("张伟", repo.profile.value?.name)
        assertTrue(repo.isLoggedIn())
    }

    @Test
    fun wrongPasswordSurfacesTheServersMessage() = runBlocking {
        // The inner runBlocking is needed because assertThrows takes a plain, non-suspending
        // lambda.
        val error = assertThrows(ApiException::class.java) { runBlocking { repo.login("zhangwei", "wrong") } }
        assertEquals(401, error.status)
        assertEquals("账号或密码错误", error.message)
        assertFalse(repo.isLoggedIn())
        assertNull(repo.profile.value)
    }

    @Test
    fun logoutClearsTheSessionEvenWhenTheServerIsGone() = runBlocking {
        repo.login("lina", "123456")
        server.stop()
        val error = assertThrows(ApiException::class.java) { runBlocking { repo.me() } }
        // A status of 0 is expected when no HTTP answer comes back at all.
        assertEquals(0, error.status)
        repo.logout()
        assertNull(repo.profile.value)
        assertFalse(repo.isLoggedIn())
    }

    @Test
    fun blankCustomerFiltersAreSentAsAbsent() = runBlocking {
        repo.login("lina", "123456")
        // The stub filters on every query key that is present, so a blank keyword or empty status
        // would match no customer; a total of 8 shows that all three were left out.
        assertEquals(8L, repo.customers(keyword = " ", status = "", level = "").total)
        assertEquals(listOf("星辰科技有限公司"), repo.customers(keyword = "星辰").list.map { it.name })
    }

    @Test
    fun aDashboardWithoutABlockDecodesWithItsDefaults() {
        // The JSON has only the customers block, so the test expects the opportunities block to
        // decode to DashboardOppBlock's defaults.
        val dashboard = AppGraph.json.decodeFromString<CrmDashboard>("""{"customers":{"total":8}}""")
        assertEquals(8L, dashboard.customers.total)
        assertEquals(DashboardOppBlock(), dashboard.opportunities)
    }
}
