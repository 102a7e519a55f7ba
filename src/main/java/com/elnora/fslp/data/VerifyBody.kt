/*
 * Request payload pairing a phone number with a code string, both required.
 */
package com.elnora.fslp.data

data class VerifyBody(val phone: String, val code: String)
