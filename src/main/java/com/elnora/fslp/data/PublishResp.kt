/*
 * Holds a publish result whose fields are all nullable or empty by default, so a reply carrying
 * only error and hint still builds.
 */
package com.elnora.fslp.data

data class PublishResp(
    val listing_id: String? = null,
    val line: String? = null,
    val verify_code: String? = null,
    val status: String? = null,
    val pipeline: List<PublishStep> = emptyList(),
    val risks: List<String> = emptyList(),
    val owner_masked: String? = null,
    val error: String? = null,
    val hint: String? = null
)
