/*
 * Holds optional release details for the app, with every field nullable and defaulting to null.
 */
package com.elnora.fslp.data

data class AppLatest(
    val version_code: String? = null,
    val version_name: String? = null,
    val apk_url: String? = null,
    val note: String? = null
)
