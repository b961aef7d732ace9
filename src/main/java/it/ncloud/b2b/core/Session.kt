/*
 * Holds one customer's login state: company and customer numbers, names, and an optional token and
 * API address.
 */
package it.ncloud.b2b.core

/**
 * Every caller must pass isAuthenticated because it has no default; the token, base URL and
 * company name stay null unless given.
 */
data class Session(
    val companySeq: Int,
    val customerSeq: Int,
    val customerName: String,
    val loginID: String,
    val accessToken: String? = null,
    val apiBaseURL: String? = null,
    val companyName: String? = null,
    val isAuthenticated: Boolean,
)
