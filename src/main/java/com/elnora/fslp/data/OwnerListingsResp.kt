/*
 * Groups OwnerRow lists under string keys, defaulting to an empty map and a null error.
 */
package com.elnora.fslp.data

data class OwnerListingsResp(
    val listings: Map<String, List<OwnerRow>> = emptyMap(),
    val error: String? = null
)
