/*
 * Holds six string fields for one book entry, all empty by default.
 */
package com.elnora.fslp.data

data class DeskBook(
    val id: String = "",
    val title: String = "",
    val where: String = "",
    val url: String = "",
    val phone: String = "",
    val tip: String = "",
)
