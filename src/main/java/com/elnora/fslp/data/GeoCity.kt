package com.elnora.fslp.data

// IP → 城市归属;默认值为零状态占位。

data class GeoCity(
    val city: String = "",
    val name: String = "",
    val ip: String = "",
    val source: String = "",
)
