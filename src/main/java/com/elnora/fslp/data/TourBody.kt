package com.elnora.fslp.data

/* ---- Booking ---- */
data class TourBody(val listing_id: String, val name: String, val phone: String, val slot: String)
