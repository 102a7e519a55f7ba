/*
 * Describes one deadline: a timestamp, days remaining and a label.
 */
package com.elnora.fslp.data

data class DeadlineInfo(
    val at: Long = 0,
    val days_left: Int = 0,
    val label: String = ""
)
