/*
 * Holds a listing to publish: line, district and community have no defaults and must be given,
 * while every other field falls back to a fixed value.
 */
package com.elnora.fslp.data

data class PublishBody(
    val line: String,
    val city: String = "cd",
    val district: String,
    val street: String = "",
    val community: String,
    val rooms: Int = 2,
    val halls: Int = 0,
    val baths: Int = 0,
    val area: Double = 90.0,
    val floor: String = "1/6",
    val price: Long = 0,
    val rent: Long = 0,
    val deposit_rule: String = "押一付一",
    val deed_no: String = "",
    val owner_phone: String = "",
    val escrow: Int = 1
)
