package com.elnora.fslp.data

/** 下意向意图体 */
data class IntentBody(val phone: String, val line: String, val listing_id: String, val offer: Long)
