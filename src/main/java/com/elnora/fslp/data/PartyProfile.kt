package com.elnora.fslp.data

/** 收款方立户画像。 */
data class PartyProfile(
    val complete: Boolean = false,
    val missing: List<String> = emptyList(),
    val legal_name: String = "",
    val id_type: String = "id_card",
    val id_no: String = "",
    val id_no_masked: String = "",
    val bank_name: String = "",
    val bank_account: String = "",
    val bank_account_masked: String = "",
    val account_name: String = "",
    val hint: String? = null,
    val error: String? = null,
)
