/*
 * Account deletion result; fields left out of the response fall back to the defaults.
 */
package com.elnora.fslp.data

data class AccountDeleteResp(val ok: Boolean = false, val offlined_listings: Int = 0, val retained: String? = null, val error: String? = null)
