/*
 * Holds one util's name, phone and how text, each empty by default.
 */
package com.elnora.fslp.data

data class DeskUtil(
    val name: String = "",
    val phone: String = "",
    val how: String = "",
)
