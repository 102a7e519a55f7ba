/*
 * Plain data for one playbook step with its preps and actions; every field has a default.
 */
package com.elnora.fslp.data

data class PlaybookStep(
    val id: String = "",
    val n: Int = 0,
    val title: String = "",
    val hint: String = "",
    val state: String = "",
    val preps: List<PlaybookPrep> = emptyList(),
    val actions: List<PlaybookAction> = emptyList(),
)
