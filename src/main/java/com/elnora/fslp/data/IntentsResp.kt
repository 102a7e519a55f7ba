/*
 * Holds sent and received intent rows as two lists, each empty by default.
 */
package com.elnora.fslp.data

data class IntentsResp(
    val sent: List<IntentRow> = emptyList(),
    val received: List<IntentRow> = emptyList(),
)
