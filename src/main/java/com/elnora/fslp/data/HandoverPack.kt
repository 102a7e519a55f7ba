package com.elnora.fslp.data

/** 交接资料快照。 */
data class HandoverPack(
    val meters: Map<String, String> = emptyMap(),
    val checks: Map<String, Boolean> = emptyMap(),
    val note: String = "",
)
