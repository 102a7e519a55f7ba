/*
 * Holds the ok flag, optional status, line, error and hint text, and numeric fields value,
 * bumped_at, used and left, all defaulting to zero.
 */
package com.elnora.fslp.data

data class OwnerActionResp(
    val ok: Boolean = false,
    val status: String? = null,
    val line: String? = null,
    val value: Long = 0,
    val bumped_at: Long = 0,
    val used: Int = 0,
    val left: Int = 0,
    val error: String? = null,
    val hint: String? = null
)
