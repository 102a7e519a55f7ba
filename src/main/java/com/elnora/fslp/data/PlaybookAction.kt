package com.elnora.fslp.data

// ─── 政策动作 ────────────────────────────────────────────────
data class PlaybookAction(
    val id: String = "",
    val via: String = "",
    val label: String = "",
    val need_no: Boolean = false,
    val optional: Boolean = false
)
