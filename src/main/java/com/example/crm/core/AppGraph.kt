/*
 * Holds the app's shared objects. The start calls init once with the server's base URL and the
 * session store; ViewModels then read repository. Two ApiService instances share the base URL: api
 * sends the stored access token as a Bearer header, cleanApi sends no such header.
 */
package com.example.crm.core

import com.example.crm.core.store.SessionStore
import com.example.crm.data.ApiService
import com.example.crm.data.repository.CrmRepository
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object AppGraph {
    lateinit var repository: CrmRepository
        private set

    /** Decodes server answers; unknown fields are skipped. */
    val json = Json { ignoreUnknownKeys = true }

    fun init(baseUrl: String, session: SessionStore) {
        val authed = OkHttpClient.Builder().addInterceptor { chain ->
            val token = runBlocking { session.accessToken() }
            val request = chain.request().newBuilder()
            if (token != null) request.header("Authorization", "Bearer $token")
            chain.proceed(request.build())
        }.build()
        repository = CrmRepository(service(baseUrl, authed), session, service(baseUrl, OkHttpClient()))
    }

    private fun service(baseUrl: String, client: OkHttpClient): ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(ApiService::class.java)
}
