package com.elnora.fslp.data

/* ===================== 履约行动剧本 ===================== */

/** 剧本出参 */
data class PlaybookOut(
    val ok: Boolean = false,
    val title: String = "",
    val kind: String = "",
    val community: String = "",
    val district: String = "",
    val role: String = "",
    val intent_id: Long = 0,
    val escrow_no: String = "",
    val contract_id: Long? = null,
    val contract_no: String = "",
    /** 当前的具体一步 */
    val current: String = "",
    /** 已停在哪（无则空） */
    val stopped: String = "",
    val office: String = "",
    val portal: String = "",
    val disclaimer: String = "",
    val filing_required: Boolean = true,
    val steps: List<PlaybookStep> = emptyList(),
    /** 立案画像：已填字段 */
    val portrait: Map<String, String> = emptyMap(),
    val portrait_complete: Boolean = false,
    /** 画像还缺的项 */
    val portrait_questions: List<PortraitQuestion> = emptyList(),
    val deadline: DeadlineInfo? = null,
    val today: TodayAct? = null,
    val money: MoneyPack? = null,
    val desk: DeskPack? = null,
    val handover: HandoverPack? = null,
    val error: String? = null,
    val hint: String? = null,
)
