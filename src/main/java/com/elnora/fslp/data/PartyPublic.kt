package com.elnora.fslp.data

/** 分账方只读视图。 */
data class PartyPublic(
    val complete: Boolean = false,
    val legal_name: String = "",
    val id_masked: String = "",
    val bank_name: String = "",
    val bank_tail: String = "",
)
