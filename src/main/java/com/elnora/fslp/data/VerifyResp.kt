/*
 * Reply carrying ok, an optional token and a masked phone; every field defaults to false or null.
 */
package com.elnora.fslp.data

data class VerifyResp(val ok: Boolean = false, val token: String? = null, val phone_masked: String? = null, val error: String? = null)
