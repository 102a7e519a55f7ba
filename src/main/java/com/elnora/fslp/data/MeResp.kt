/*
 * Bundles one response where every field has a default, so absent values become empty strings,
 * empty lists, zero counters or null.
 */
package com.elnora.fslp.data

data class MeResp(
    val phone: String = "",
    val tours: List<MeTour> = emptyList(),
    val owner_tours: List<MeTour> = emptyList(),
    val listings: MeListings = MeListings(),
    val platform: MePlatform = MePlatform(),
    val profile: PartyProfile? = null,
    val error: String? = null
)
