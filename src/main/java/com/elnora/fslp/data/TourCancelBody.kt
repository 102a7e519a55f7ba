/*
 * Request payload pairing a phone number with the numeric tour_id to cancel.
 */
package com.elnora.fslp.data

data class TourCancelBody(val phone: String, val tour_id: Long)
