package com.elnora.fslp.data

// 交接提交体:意向 id 必填,其余字段有默认值。

data class HandoverBody(
    val phone: String = "",
    val intent_id: Long,
    val meters: Map<String, String> = emptyMap(),
    val checks: Map<String, Boolean> = emptyMap(),
    val note: String = "",
)
