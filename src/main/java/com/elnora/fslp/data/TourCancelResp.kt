/*
 * Cancellation reply whose defaults give ok false, tour_id 0, and null status and error.
 */
package com.elnora.fslp.data

data class TourCancelResp(val ok: Boolean = false, val status: String? = null, val tour_id: Long = 0, val error: String? = null)
