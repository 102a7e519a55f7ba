/*
 * Carries one set of string answers tied to a phone and an intent_id.
 */
package com.elnora.fslp.data

/**
 * intent_id is the only field with no default, so every construction must pass it; the other
 * seventeen fields fall back to empty strings.
 */
data class PortraitBody(
    val phone: String = "",
    val intent_id: Long,
    val married: String = "",
    val coowners: String = "",
    val minor: String = "",
    val pay: String = "",
    val pledged: String = "",
    val five_only: String = "",
    val hukou: String = "",
    val leased: String = "",
    val first_home: String = "",
    val agent: String = "",
    val fund: String = "",
    val fund_pair: String = "",
    val school: String = "",
    val loan_left: String = "",
    val orig_price: String = "",
    val fund_base: String = ""
)
