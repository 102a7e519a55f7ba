/*
 * Request body carrying a city and a phone number.
 */
package com.elnora.fslp.data

data class CityNotifyBody(val city: String, val phone: String)
