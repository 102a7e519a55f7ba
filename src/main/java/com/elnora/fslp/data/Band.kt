/*
 * Holds a low-to-high range with price, dev, verdict and advice, all defaulting to zero or empty
 * text.
 */
package com.elnora.fslp.data

data class Band(
    val low: Long = 0, val high: Long = 0, val price: Long = 0,
    val dev: Double = 0.0, val verdict: String = "", val advice: String = ""
)
