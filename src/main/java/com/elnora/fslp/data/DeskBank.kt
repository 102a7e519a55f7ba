/*
 * Pairs a bank name with a note, both empty by default.
 */
package com.elnora.fslp.data

data class DeskBank(
    val name: String = "",
    val note: String = "",
)
