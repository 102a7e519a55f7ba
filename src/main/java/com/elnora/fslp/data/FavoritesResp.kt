/*
 * Wraps a list of FavRow entries, which defaults to empty when omitted.
 */
package com.elnora.fslp.data

data class FavoritesResp(val favorites: List<FavRow> = emptyList())
