/*
 * Wraps the TodayItem entries; the list is empty by default.
 */
package com.elnora.fslp.data

data class TodayListOut(val items: List<TodayItem> = emptyList())
