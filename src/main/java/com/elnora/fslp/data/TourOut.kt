/*
 * Booking reply with ok, the assigned tour_id and the slot; the defaults are false, 0 and null.
 */
package com.elnora.fslp.data

data class TourOut(val ok: Boolean = false, val tour_id: Long = 0, val slot: String? = null, val error: String? = null)
