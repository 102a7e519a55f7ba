package com.elnora.fslp.data

// 文案辅写请求体
data class AiCopyBody(
    val line: String,
    val city: String = "cd",
    val district: String = "",
    val street: String = "",
    val community: String = "",
    val rooms: Int = 2,
    val area: Double = 90.0,
    val floor: String = "",
    val price: Long = 0,
)
