/*
 * Holds a label and href pair, both empty by default.
 */
package com.elnora.fslp.data

data class TodayCta(
    val label: String = "",
    val href: String = "",
)
