/*
 * Status reply with two separate photo counters, vr_photos and photos, both defaulting to 0; ok
 * defaults to false and all strings to null.
 */
package com.elnora.fslp.data

data class VrStatus(
    val ok: Boolean = false,
    val vr_status: String? = null,
    val vr_file: String? = null,
    val vr_photos: Int = 0,
    val photos: Int = 0,
    val status: String? = null,
    val hint: String? = null,
    val error: String? = null
)
