package com.elnora.fslp.data

/** 一个省及其下的城市。 */
data class GeoGroup(
    val province: String = "",
    val cities: List<GeoCityItem> = emptyList(),
)
