/*
 * Wraps a list of slot strings, which is empty by default rather than null.
 */
package com.elnora.fslp.data

data class SlotsResp(val slots: List<String> = emptyList())
