/*
 * One entry of MoneyPack's timeline, with phase, title, amount, who and note.
 */
package com.elnora.fslp.data

data class MoneyPhase(
    val phase: String = "",
    val title: String = "",
    val amount: Long = 0,
    val who: String = "",
    val note: String = ""
)
