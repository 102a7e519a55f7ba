/*
 * Bundles a phone, line, listing id and a price value.
 */
package com.elnora.fslp.data

data class OwnerPriceBody(val phone: String, val line: String, val listing_id: String, val value: Long)
