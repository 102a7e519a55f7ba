/*
 * Result with ok and created flags, an optional ContractRow, and optional error and hint.
 */
package com.elnora.fslp.data

data class FromIntentResp(
    val ok: Boolean = false,
    val contract: ContractRow? = null,
    val created: Boolean = false,
    val error: String? = null,
    val hint: String? = null,
)
