/*
 * Holds a city name, a count, an ok flag and an optional error message.
 */
package com.elnora.fslp.data

data class CityDemand(
    val city: String = "",
    val count: Int = 0,
    val ok: Boolean = false,
    val error: String? = null,
)
