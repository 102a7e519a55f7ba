/*
 * Bundles a phone, line, listing id and a status string.
 */
package com.elnora.fslp.data

data class OwnerStatusBody(val phone: String, val line: String, val listing_id: String, val status: String)
