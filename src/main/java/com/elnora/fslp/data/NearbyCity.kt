/*
 * Holds a city code, name and n, each defaulting to empty or zero.
 */
package com.elnora.fslp.data

data class NearbyCity(
    val code: String = "",
    val name: String = "",
    val n: Int = 0
)
