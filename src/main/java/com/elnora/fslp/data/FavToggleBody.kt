/*
 * Carries phone, line and listing_id together; all three are required.
 */
package com.elnora.fslp.data

data class FavToggleBody(val phone: String, val line: String, val listing_id: String)
