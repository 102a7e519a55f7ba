/*
 * Aggregate counters that default to zero, with live counts left null when absent.
 */
package com.elnora.fslp.data

data class LiveStats(
    val new_today: Int = 0,
    val live: LiveCounts? = null,
    val escrow_count: Int = 0,
    val escrow_total: Long = 0,
    val tour_count: Int = 0,
)
