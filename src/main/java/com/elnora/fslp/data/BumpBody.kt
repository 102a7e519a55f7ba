/*
 * Groups a phone, a line and a listing_id, all required non-null strings with no defaults.
 */
package com.elnora.fslp.data

data class BumpBody(val phone: String, val line: String, val listing_id: String)
