/*
 * One entry: id, community, role, current step, optional task.
 */
package com.elnora.fslp.data

data class TodayItem(
    val intent_id: Long = 0L,
    val community: String = "",
    val role: String = "",
    val current: String = "",    // 现在在哪一步
    val today: TodayAct? = null, // 今天要做的事
)
