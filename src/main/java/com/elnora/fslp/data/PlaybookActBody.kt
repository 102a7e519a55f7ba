/*
 * Holds one action record; via and status are required, and the other fields have defaults.
 */
package com.elnora.fslp.data

data class PlaybookActBody(
    val phone: String = "",
    val intent_id: Long = 0,
    val via: String,
    val status: String,
    val filing_no: String = "",
)
