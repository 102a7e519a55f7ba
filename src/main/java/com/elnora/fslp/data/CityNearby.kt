/*
 * Pairs a city with its list of NearbyCity entries and an optional error.
 */
package com.elnora.fslp.data

data class CityNearby(
    val city: String = "",
    val nearby: List<NearbyCity> = emptyList(),
    val error: String? = null,
)
