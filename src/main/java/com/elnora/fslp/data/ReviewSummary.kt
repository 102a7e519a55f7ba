/*
 * Holds a review count plus an optional average and good-percentage figure.
 */
package com.elnora.fslp.data

data class ReviewSummary(val count: Int = 0, val avg: Double? = null, val good_pct: Int? = null)
