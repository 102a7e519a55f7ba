/*
 * Request body pairing a phone with an intent_id; neither field has a default.
 */
package com.elnora.fslp.data

data class FromIntentBody(
    val phone: String,
    val intent_id: Long,
)
