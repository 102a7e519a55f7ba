/*
 * Describes one question by id and label, with options as lists of strings.
 */
package com.elnora.fslp.data

data class PortraitQuestion(
    val id: String = "",
    val label: String = "",
    val options: List<List<String>> = emptyList()
)
