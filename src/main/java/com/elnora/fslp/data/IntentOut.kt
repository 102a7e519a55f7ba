/*
 * Outcome of an escrow intent call; every field has a default, so missing values stay false, zero
 * or null.
 */
package com.elnora.fslp.data

data class IntentOut(
    val ok: Boolean = false,
    val escrow_no: String? = null,
    val amount: Long = 0,
    val status: String? = null,
    val pay_url: String? = null,
    val order_no: String? = null,
    val error: String? = null,
    val hint: String? = null,
)
