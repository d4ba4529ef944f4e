/*
 * Wraps the remote service and the stored session so that callers get converted errors and a
 * shared profile stream. Every request goes through call, which rethrows any failure as the result
 * of toApiException. Login sends credentials through cleanApi, saves the tokens and then loads the
 * profile through api; logout reads the tokens before clearing them. The profile flow is set by me
 * and login and reset to null by logout.
 */
package com.example.crm.data.repository

import com.example.crm.core.network.toApiException
import com.example.crm.core.store.SessionStore
import com.example.crm.data.ApiService
import com.example.crm.data.Contact
import com.example.crm.data.CrmDashboard
import com.example.crm.data.CrmWorkbench
import com.example.crm.data.Customer
import com.example.crm.data.FollowUp
import com.example.crm.data.LoginRequest
import com.example.crm.data.NameCount
import com.example.crm.data.Opportunity
import com.example.crm.data.PageResult
import com.example.crm.data.Profile
import com.example.crm.data.RefreshRequest
import com.example.crm.data.StageCount

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CrmRepository(
    private val api: ApiService,
    private val session: SessionStore,
    private val cleanApi: ApiService
) {
    /**
     * Null until me or login succeeds, and null again after logout; it is never set after a failed
     * load.
     */
    private val _profile = MutableStateFlow<Profile?>(null)
    val profile = _profile.asStateFlow()

    /**
     * Catches every Throwable thrown by the block, including session errors inside login, so
     * callers only see what toApiException produces.
     */
    private suspend fun <T> call(block: suspend () -> T): T = try {
        block()
    } catch (error: Throwable) {
        throw error.toApiException()
    }

    suspend fun isLoggedIn() = session.isLoggedIn()

    suspend fun me() = call { api.me() }.also { _profile.value = it }

    suspend fun login(account: String, password: String): Profile {
        // The whole sequence is one call, so the error rethrown after session.clear is converted
        // too, and the profile is published only after both steps succeed.
        val profile = call {
            val tokens = cleanApi.login(LoginRequest(account.trim(), password))
            session.save(tokens)
            // Drop the freshly saved tokens if the profile cannot be loaded
            runCatching { api.me() }
                .getOrElse { error ->
                    session.clear()
                    throw error
                }
        }
        _profile.value = profile
        return profile
    }

    suspend fun logout() {
        // Both tokens are read before session.clear, because the logout request needs them; a
        // missing token sends null for its header or body.
        val bearer = session.accessToken()
        val refresh = session.refreshToken()
        // Server-side logout is best effort; the local session is cleared regardless
        runCatching {
            cleanApi.logout(bearer?.let { "Bearer $it" }, refresh?.let { RefreshRequest(it) })
        }
        session.clear()
        _profile.value = null
    }

    suspend fun customers(
        keyword: String? = null,
        status: String? = null,
        level: String? = null,
        page: Int = 1,
        size: Int = 20
    ) = call {
        api.customers(
            keyword = keyword?.takeIf { it.isNotBlank() },
            status = status?.takeIf { it.isNotBlank() },
            level = level?.takeIf { it.isNotBlank() },
            page = page,
            size = size
        )
    }

    suspend fun customerBrief() = call { api.customerBrief() }
    suspend fun customer(id: Long) = call { api.customer(id) }
    suspend fun contacts(customerId: Long) = call { api.contacts(customerId) }
    suspend fun followUps(customerId: Long) = call { api.followUps(customerId) }
    suspend fun recentFollowUps(limit: Int = 50) = call { api.recentFollowUps(limit) }

    suspend fun opportunities(
        keyword: String? = null,
        stage: String? = null,
        customerId: Long? = null,
        page: Int = 1,
        size: Int = 20
    ) = call {
        api.opportunities(
            keyword = keyword?.takeIf { it.isNotBlank() },
            stage = stage?.takeIf { it.isNotBlank() },
            customerId = customerId,
            page = page,
            size = size
        )
    }

    suspend fun opportunity(id: Long) = call { api.opportunity(id) }

    /**
     * Each dashboard method makes its own request, and nothing is cached here.
     */
    suspend fun dashboard() = call { api.dashboard() }
    suspend fun dashboardStages() = call { api.dashboardStages() }
    suspend fun dashboardSources() = call { api.dashboardSources() }
    suspend fun dashboardLevels() = call { api.dashboardLevels() }
    suspend fun workbench() = call { api.workbench() }
}
