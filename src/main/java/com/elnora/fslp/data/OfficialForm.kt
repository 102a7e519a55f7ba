package com.elnora.fslp.data

/** 官方买卖合同 · 结构化字段 */
data class OfficialForm(
    val template: String = "",
    val title: String = "",
    val contract_no: String = "",
    val signed: Boolean = false,
    val seller: FormParty = FormParty(),
    val buyer: FormParty = FormParty(),
    val house: FormHouse = FormHouse(),
    val money: FormMoney = FormMoney(),
    val filing: FilingInfo = FilingInfo(),
    val sale: Boolean = true
)
