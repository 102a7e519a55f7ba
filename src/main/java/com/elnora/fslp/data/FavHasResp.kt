/*
 * Holds one flag, on, which defaults to false when omitted.
 */
package com.elnora.fslp.data

data class FavHasResp(val on: Boolean = false)
