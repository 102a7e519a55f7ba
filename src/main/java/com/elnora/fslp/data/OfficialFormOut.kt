/*
 * Wraps an optional OfficialForm; ok defaults to false, and form, error and hint default to null.
 */
package com.elnora.fslp.data

data class OfficialFormOut(
    val ok: Boolean = false,
    val form: OfficialForm? = null,
    val error: String? = null,
    val hint: String? = null
)
