/*
 * Describes one tour record: the core fields default to zero or empty strings, while the trailing
 * nullable fields stay null when absent, keeping missing values distinct from zero.
 */
package com.elnora.fslp.data

data class MeTour(
    val id: Long = 0L,
    val line: String = "",
    val listing_id: String = "",
    val name: String = "",
    val slot: String = "",
    val status: String = "",
    val created_at: Long = 0L,
    val community: String? = null,
    val district: String? = null,
    val price: Long? = null,
    val rent: Long? = null,
    val phone: String? = null,
)
