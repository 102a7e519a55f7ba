/*
 * Carries the fields for publishing a listing: owner_phone, kind, district, community, area and
 * price must be supplied, while city, mode, floor, note, street and escrow fall back to fixed
 * defaults.
 */
package com.elnora.fslp.data

data class BizPublishBody(
    val owner_phone: String, val city: String = "cd", val kind: String,
    val mode: String = "sale", val district: String, val community: String,
    val area: Double, val floor: String = "", val price: Long,
    val note: String = "", val street: String = "", val escrow: Int = 1
)
