/*
 * Holds one row of kind, title, body and optional ref; every field has a default, so it can be
 * built without arguments.
 */
package com.elnora.fslp.data

data class NotifyRow(
    val id: Long = 0,
    val kind: String = "",
    val title: String = "",
    val body: String = "",
    val ref: String? = null,
    val read: Int = 0,
    val created_at: Long = 0
)
