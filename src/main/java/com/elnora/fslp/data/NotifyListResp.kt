/*
 * Wraps a list of NotifyRow items with an unread total, defaulting to empty and zero.
 */
package com.elnora.fslp.data

data class NotifyListResp(
    val items: List<NotifyRow> = emptyList(),
    val unread: Int = 0
)
