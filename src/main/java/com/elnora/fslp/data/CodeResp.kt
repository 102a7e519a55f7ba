/*
 * Holds an ok flag, an optional demo_code, expires_in, and optional notice and error strings.
 */
package com.elnora.fslp.data

data class CodeResp(
    val ok: Boolean = false,
    val demo_code: String? = null,
    val expires_in: Int = 0,
    val notice: String? = null,
    val error: String? = null,
)
