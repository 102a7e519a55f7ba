package com.elnora.fslp.data

/** 服务端备好的内容：kind 为类别，text 为正文 */
data class PlaybookPrep(
    val kind: String = "",
    val text: String = "",
)
