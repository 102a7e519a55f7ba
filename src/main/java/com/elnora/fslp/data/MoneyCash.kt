/*
 * Holds one amount with three text fields, all defaulting to zero or empty.
 */
package com.elnora.fslp.data

data class MoneyCash(val amount: Long = 0, val label: String = "", val text: String = "", val who: String = "")
