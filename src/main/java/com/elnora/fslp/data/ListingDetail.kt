/*
 * Pairs a listing with an optional band; both default when missing.
 */
package com.elnora.fslp.data

data class ListingDetail(val listing: Listing = Listing(), val band: Band? = null)
