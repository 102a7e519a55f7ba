/*
 * Holds one loan option within a MoneyPack: years, down payment, principal, monthly payment,
 * interest and total as Long values, with the rate as text.
 */
package com.elnora.fslp.data

data class MoneyLoan(
    val kind: String = "",
    val label: String = "",
    val years: Int = 0,
    val down: Long = 0,                    // 首付
    val principal: Long = 0,               // 贷款本金
    val monthly: Long = 0,                 // 月供
    val interest: Long = 0,                // 利息总额
    val total: Long = 0,                   // 还款总额
    val rate_pct: String = ""              // 年利率
)
