/*
 * The remote CRM service as a Retrofit interface. Paths are relative to the base URL; every path
 * but auth/login needs a Bearer access token.
 */
package com.example.crm.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): AuthTokens

    @POST("auth/logout")
    suspend fun logout(@Header("Authorization") authorization: String?, @Body request: RefreshRequest?)

    @GET("auth/me")
    suspend fun me(): Profile

    @GET("customers")
    suspend fun customers(
        @Query("keyword") keyword: String?,
        @Query("status") status: String?,
        @Query("level") level: String?,
        @Query("page") page: Int,
        @Query("size") size: Int,
    ): PageResult<Customer>

    @GET("customers/brief")
    suspend fun customerBrief(): List<Customer>

    @GET("customers/{id}")
    suspend fun customer(@Path("id") id: Long): Customer

    @GET("customers/{id}/contacts")
    suspend fun contacts(@Path("id") customerId: Long): List<Contact>

    @GET("customers/{id}/follow-ups")
    suspend fun followUps(@Path("id") customerId: Long): List<FollowUp>

    @GET("follow-ups/recent")
    suspend fun recentFollowUps(@Query("limit") limit: Int): List<FollowUp>

    @GET("opportunities")
    suspend fun opportunities(
        @Query("keyword") keyword: String?,
        @Query("stage") stage: String?,
        @Query("customerId") customerId: Long?,
        @Query("page") page: Int,
        @Query("size") size: Int,
    ): PageResult<Opportunity>

    @GET("opportunities/{id}")
    suspend fun opportunity(@Path("id") id: Long): Opportunity

    @GET("dashboard")
    suspend fun dashboard(): CrmDashboard

    @GET("dashboard/stages")
    suspend fun dashboardStages(): List<StageCount>

    @GET("dashboard/sources")
    suspend fun dashboardSources(): List<NameCount>

    @GET("dashboard/levels")
    suspend fun dashboardLevels(): List<NameCount>

    @GET("workbench")
    suspend fun workbench(): CrmWorkbench
}
