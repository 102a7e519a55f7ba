/*
 * Pairs an id with a label, as listed in DeskPack's handover_items.
 */
package com.elnora.fslp.data

data class DeskItem(
    val id: String = "",
    val label: String = "",
)
