/*
 * Models one listing row mapped by Gson, carrying layout counts, area, prices, a band range,
 * status and photo lists.
 */
package com.elnora.fslp.data

import com.google.gson.annotations.JsonAdapter

/**
 * Every parameter has a default, so fields missing from the JSON keep these values.
 */
data class OwnerRow(
  val id: String = "",
  val district: String? = null,
  val community: String? = null,
  val rooms: Int = 0,
  val halls: Int = 0,
  val baths: Int = 0,
  val area: Double = 0.0,
  val floor: String? = null,
  val price: Long = 0,
  val rent: Long = 0,
  val kind: String? = null,
  val mode: String? = null,
  val verify_code: String = "",
  val band_low: Long = 0,
  val band_high: Long = 0,
  val status: String = "live",
  val listed_at: Long = 0,
  @field:JsonAdapter(PhotosAdapter::class, nullSafe = false) val photos: List<String> = emptyList(),
  val vr_status: String = "none",
  val vr_photos: Int = 0,
  @field:JsonAdapter(PhotosAdapter::class, nullSafe = false) val env_photos: List<String> = emptyList()
)
