/*
 * Keeps the signed-in tokens in java.util.prefs, so a restart stays signed in.
 */
package com.example.crm.core.store

import com.example.crm.data.AuthTokens
import java.util.prefs.Preferences

class SessionStore(private val prefs: Preferences = Preferences.userRoot().node("com/example/crm/session")) {
    suspend fun save(tokens: AuthTokens) {
        prefs.put(ACCESS, tokens.accessToken)
        prefs.put(REFRESH, tokens.refreshToken)
        prefs.flush()
    }

    suspend fun clear() {
        prefs.remove(ACCESS)
        prefs.remove(REFRESH)
        prefs.flush()
    }

    suspend fun accessToken(): String? = prefs.get(ACCESS, null)
    suspend fun refreshToken(): String? = prefs.get(REFRESH, null)
    suspend fun isLoggedIn() = accessToken() != null

    private companion object {
        const val ACCESS = "accessToken"
        const val REFRESH = "refreshToken"
    }
}
