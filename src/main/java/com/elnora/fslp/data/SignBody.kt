/*
 * Request body pairing a phone number and contract id with a signature image.
 */
package com.elnora.fslp.data

data class SignBody(val phone: String, val contract_id: Long, val sign_img: String = "")
