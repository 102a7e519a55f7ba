/*
 * Holds one deal status result, with every field defaulting to false or null.
 */
package com.elnora.fslp.data

data class DealStatusResp(
    val ok: Boolean = false,
    val status: String? = null,
    val escrow_no: String? = null,
    val refunded: Boolean = false,
    val error: String? = null,
    val hint: String? = null,
)
