package com.elnora.fslp.data

/** 收藏列表项 */
data class FavRow(
    val line: String = "",
    val listing_id: String = "",
    val created_at: Long = 0,
    val community: String? = null,
    val district: String? = null,
    val rooms: Int? = null,
    val area: Double? = null,
    val price: Long? = null,
    val rent: Long? = null,
    val mode: String? = null,
    val status: String? = null
)
