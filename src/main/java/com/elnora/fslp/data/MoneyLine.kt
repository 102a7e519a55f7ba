/*
 * Holds one named amount with a note and who, all defaulting to empty or zero.
 */
package com.elnora.fslp.data

data class MoneyLine(
    val name: String = "",
    val amount: Long = 0,
    val note: String = "",
    val who: String = "",
)
