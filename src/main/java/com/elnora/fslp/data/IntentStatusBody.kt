/*
 * Groups a phone number, an intent id and a status string, all three required.
 */
package com.elnora.fslp.data

data class IntentStatusBody(val phone: String, val intent_id: Long, val status: String)
