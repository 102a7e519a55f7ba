/*
 * Holds a nullable policy text and version, defaulting to empty and v1.0.
 */
package com.elnora.fslp.data

data class PrivacyPolicyResp(
    val version: String? = "v1.0",
    val policy: String? = ""
)
