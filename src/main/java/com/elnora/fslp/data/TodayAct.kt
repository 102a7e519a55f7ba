package com.elnora.fslp.data

/** 今天要做的一件事（服务端给出）。 */
data class TodayAct(
    val need_portrait: Boolean = false,
    val title: String = "",
    val why: String = "",
    val where: String = "",
    val portal: String = "",
    val bring: List<PlaybookPrep> = emptyList(),
    val deadline: DeadlineInfo? = null,
    val cta: TodayCta? = null,
    val cash: MoneyCash? = null,
    val book: DeskBook? = null,
)
