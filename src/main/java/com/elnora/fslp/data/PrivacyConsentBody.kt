package com.elnora.fslp.data

/**
 * version is the policy version agreed to; phone is empty before login.
 */
data class PrivacyConsentBody(val version: String, val phone: String = "")
