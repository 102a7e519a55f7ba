/*
 * Models one property listing as Gson reads it, including prices, rent, price band and photos.
 */
package com.elnora.fslp.data

import com.google.gson.annotations.JsonAdapter

/**
 * All parameters have defaults, which gives a no-argument constructor, so any JSON key Gson
 * doesn't find keeps the value set here; nullSafe = false passes a JSON null for photos to
 * PhotosAdapter.
 */
data class Listing(
    val id: String = "",
    val city: String? = null,
    val line: String = "sale", // 'sale' | 'rent'
    val district: String? = null,
    val street: String? = null,
    val community: String? = null,
    val rooms: Int = 0, val halls: Int = 0, val baths: Int = 0,
    val area: Double = 0.0,
    val floor: String? = null,
    val price: Long = 0, val rent: Long = 0,
    val deposit_rule: String? = null,
    val kind: String? = null, val mode: String? = null,
    val note: String? = null,
    val band_low: Long = 0, val band_high: Long = 0,   // the price band
    val verify_code: String = "",
    val listed_at: Long = 0,
    @JsonAdapter(PhotosAdapter::class, nullSafe = false) val photos: List<String> = emptyList(),
    val owner_phone: String? = null,
)
