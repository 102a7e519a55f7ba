/*
 * Holds one contract as a flat record: ids, both parties' phones, amounts, optional listing
 * details, signing flags and nested party and filing objects.
 */
package com.elnora.fslp.data

/**
 * Every property has a default, so any subset can be omitted; optional ones default to null.
 */
data class ContractRow(
    val id: Long = 0,
    val contract_no: String = "",
    val intent_id: Long = 0,
    val line: String = "",
    val listing_id: String = "",
    val buyer_phone: String = "",
    val owner_phone: String = "",
    val offer: Long = 0,
    val amount: Long = 0,
    val community: String? = null,
    val district: String? = null,
    val rooms: Int? = null,
    val area: Double? = null,
    val floor: String? = null,
    val price: Long? = null,
    val rent: Long? = null,
    val deposit_rule: String? = null,
    val status: String = "",
    val created_at: Long = 0,
    val buyer_signed: Boolean = false,
    val owner_signed: Boolean = false,
    val role: String? = null,
    val buyer_party: PartyPublic? = null,
    val owner_party: PartyPublic? = null,
    val filing: FilingInfo? = null
)
