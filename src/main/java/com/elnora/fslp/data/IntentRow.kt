/*
 * One escrow intent row with optional listing and contract details; the core fields default to
 * empty strings or zero.
 */
package com.elnora.fslp.data

data class IntentRow(
    val id: Long = 0,
    val escrow_no: String = "",
    val line: String = "",
    val listing_id: String = "",
    val buyer_phone: String = "",
    val owner_phone: String = "",
    val offer: Long = 0,
    val amount: Long = 0,
    val status: String = "",
    val created_at: Long = 0,
    val closed_at: Long? = null,
    val community: String? = null,
    val district: String? = null,
    val area: Double? = null,
    val kind: String? = null,
    val mode: String? = null,
    val listing_price: Long? = null,
    val listing_rent: Long? = null,
    val listing_status: String? = null,
    val contract_no: String? = null,
    val contract_status: String? = null,
)
