/*
 * Destinations held in the navigation stack; data classes compare by value, so equal arguments
 * mean the same destination.
 */
package com.elnora.fslp

sealed class Screen {
    data object Publish : Screen()
    data class DealFlow(val intentId: Long) : Screen()
    data class List(
        val line: String,
        val district: String? = null,
        val budgetLow: Long? = null,
        val budgetHigh: Long? = null,
    ) : Screen()
    data class Detail(val line: String, val id: String) : Screen()
    data object Me : Screen()
}
