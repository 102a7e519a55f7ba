/*
 * Signing result with an ok flag, a status, an optional contract, and error details.
 */
package com.elnora.fslp.data

data class SignResp(
    val ok: Boolean = false,
    val status: String? = null,
    val contract: ContractRow? = null,
    val error: String? = null,
    val hint: String? = null,
)
