/*
 * Pairs a step name with its status, both empty by default.
 */
package com.elnora.fslp.data

data class PublishStep(
    val step: String = "",
    val status: String = ""
)
