package com.elnora.fslp.data

/** The user's own listings, split by line. */
data class MeListings(
    val sale: List<Listing> = emptyList(),
    val rent: List<Listing> = emptyList(),
)
