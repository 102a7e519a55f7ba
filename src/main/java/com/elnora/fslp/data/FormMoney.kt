/*
 * Holds a form's money figures; rent stays null when not given.
 */
package com.elnora.fslp.data

data class FormMoney(val offer: Long = 0, val amount: Long = 0, val rent: Long? = null,
                     val deposit_rule: String = "")
