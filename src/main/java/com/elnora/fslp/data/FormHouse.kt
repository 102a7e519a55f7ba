/*
 * Groups location strings, area and verify_code, each defaulting to blank or zero.
 */
package com.elnora.fslp.data

data class FormHouse(
    val city: String = "",
    val district: String = "",
    val street: String = "",
    val community: String = "",
    val area: Double = 0.0,
    val verify_code: String = ""
)
