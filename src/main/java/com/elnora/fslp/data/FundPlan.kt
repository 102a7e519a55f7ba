/*
 * Funding result: a verdict text with can, gap and combo_monthly amounts, defaulting to zero.
 */
package com.elnora.fslp.data

data class FundPlan(val verdict: String = "", val can: Long = 0,
                    val gap: Long = 0, val combo_monthly: Long = 0)
