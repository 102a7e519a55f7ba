/*
 * Site-wide display and contact details plus Android update metadata, with every field a nullable
 * string defaulting to null.
 */
package com.elnora.fslp.data

data class SiteInfo(
    val site_name: String? = null,
    val brand_line: String? = null,
    val domain: String? = null,
    val icp: String? = null,
    val police_icp: String? = null,
    val copyright: String? = null,
    val contact_phone: String? = null,
    val announcement: String? = null,
    val live_bar: String? = null,
    val biz_license: String? = null,
    val app_icp: String? = null,
    // Android version metadata; all nullable so missing fields fall back to null.
    val android_version_code: String? = null,
    val android_version_name: String? = null,
    val android_apk_url: String? = null,
    val android_update_note: String? = null,
)
