/*
 * The serializable types the remote CRM service sends and takes.
 */
package com.example.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val account: String, val password: String)

@Serializable
data class RefreshRequest(val refreshToken: String)

/** The token pair auth/login returns. */
@Serializable
data class AuthTokens(val accessToken: String, val refreshToken: String)

@Serializable
data class Profile(val id: Long, val account: String, val name: String)

/** One 1-based page of a list, with the total count over all pages. */
@Serializable
data class PageResult<T>(val list: List<T>, val total: Long, val page: Int, val size: Int)

@Serializable
data class Customer(
    val id: Long,
    val name: String,
    val status: String,
    val level: String,
    val industry: String,
    val phone: String,
    val email: String,
    val source: String,
    val address: String,
    val ownerName: String,
    val remark: String,
    val createdAt: String,
)

@Serializable
data class Contact(val id: Long, val customerId: Long, val name: String, val title: String, val phone: String)

@Serializable
data class FollowUp(
    val id: Long,
    val customerId: Long,
    val customerName: String,
    val content: String,
    val ownerName: String,
    val createdAt: String,
)

@Serializable
data class Opportunity(
    val id: Long,
    val name: String,
    val customerId: Long,
    val customerName: String,
    val amount: Double,
    val probability: Int,
    val stage: String,
    val expectedCloseDate: String?,
)

@Serializable
data class StageCount(val stage: String, val count: Long, val amount: Double)

@Serializable
data class NameCount(val name: String, val count: Long)

/** The signed-in user's own figures and latest follow-ups. */
@Serializable
data class CrmWorkbench(
    val customerCount: Long,
    val openOpportunityCount: Long,
    val openAmount: Double,
    val wonAmount: Double,
    val recentFollowUps: List<FollowUp>,
)

@Serializable
data class DashboardBlock(val total: Long = 0, val newThisMonth: Long = 0)

@Serializable
data class DashboardOppBlock(val total: Long = 0, val amount: Double = 0.0, val wonAmount: Double = 0.0)

@Serializable
data class DashboardFollowBlock(val total: Long = 0, val thisWeek: Long = 0)
