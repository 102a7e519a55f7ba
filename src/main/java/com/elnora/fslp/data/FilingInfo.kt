package com.elnora.fslp.data

/** 备案信息 */
data class FilingInfo(
    val status: String = "",
    val no: String = "",
    val title: String = "",
    val office: String = "",
    val kind: String = "",
    val required: Boolean = true,
)
