/*
 * Holds school office and tip text, a docs list and a needed flag that defaults to false.
 */
package com.elnora.fslp.data

data class DeskSchool(
    val office: String = "",
    val tip: String = "",
    val docs: List<String> = emptyList(),
    val needed: Boolean = false,
)
