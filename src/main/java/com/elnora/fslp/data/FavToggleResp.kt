/*
 * Pairs the on flag with an optional error, null by default.
 */
package com.elnora.fslp.data

data class FavToggleResp(val on: Boolean = false, val error: String? = null)
