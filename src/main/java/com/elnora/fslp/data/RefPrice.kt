/*
 * Holds a count with average, low and high prices, all zero by default.
 */
package com.elnora.fslp.data

data class RefPrice(
    val n: Int = 0,
    val line: String? = null,
    val avg: Long = 0,
    val low: Long = 0,
    val high: Long = 0,
    val error: String? = null
)
