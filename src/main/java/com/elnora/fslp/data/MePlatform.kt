/*
 * Holds two integer counters, each defaulting to zero when not supplied.
 */
package com.elnora.fslp.data

data class MePlatform(val sale_live: Int = 0, val sale_total_wan: Int = 0)
