/*
 * Bundles one cost estimate: an ok flag, price, area and amounts, tax lines, loan options,
 * timeline phases, optional fund and cash summaries, notes and a disclaimer.
 */
package com.elnora.fslp.data

/**
 * Every field has a default, so fund and today_cash may be null and readers must handle that.
 */
data class MoneyPack(
    val ok: Boolean = false,
    val kind: String = "",
    val headline: String = "",
    val price: Long = 0,
    val area: Double = 0.0,
    val intent_amount: Long = 0,
    val pay_loan: Boolean = false,         // 是否贷款
    val pledged: Boolean = false,
    val taxes: List<MoneyLine> = emptyList(),
    val loans: List<MoneyLoan> = emptyList(),
    val timeline: List<MoneyPhase> = emptyList(),
    val fund: FundPlan? = null,
    val today_cash: MoneyCash? = null,
    val notes: List<String> = emptyList(),
    val assumptions: List<String> = emptyList(),
    val disclaimer: String = "",
)
