package com.elnora.fslp.data

/** 城市下的县区列表;error 可空。 */
data class GeoDistricts(
    val city: String = "",
    val items: List<String> = emptyList(),
    val error: String? = null,
)
