/*
 * Gathers the bank text, banks, book entries, utils, school and handover items into one value,
 * with each list empty and school null by default.
 */
package com.elnora.fslp.data

data class DeskPack(
    val bank_how: String = "",
    val banks: List<DeskBank> = emptyList(),
    val book: List<DeskBook> = emptyList(),
    val utils: List<DeskUtil> = emptyList(),
    val school: DeskSchool? = null,
    val handover_items: List<DeskItem> = emptyList(),
    val disclaimer: String = "",
)
