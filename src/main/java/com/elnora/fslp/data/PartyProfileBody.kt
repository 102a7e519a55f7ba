/*
 * Holds unmasked name, ID and bank fields; only id_type and account_name have defaults.
 */
package com.elnora.fslp.data

data class PartyProfileBody(
    val legal_name: String,
    val id_type: String = "id_card",
    val id_no: String,
    val bank_name: String,
    val bank_account: String,
    val account_name: String = "",
)
