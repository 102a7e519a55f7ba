package com.elnora.fslp.ui

/** 发布草稿快照 */
internal data class PublishDraftSnap(
    val step: Int = 0,
    val line: String = "sale",
    val district: String = "",
    val street: String = "", val community: String = "",
    val rooms: Int? = null, val halls: Int = 0, val baths: Int = 0,
    val area: String = "", val floorCur: Int? = null, val floorTotal: Int? = null,
    val price: String = "", val deposit: String = "押一付一",
    val bizKind: String = "shop", val bizMode: String = "sale",
    val deedNo: String = "",
    val listingId: String = "", val listingLine: String = "", val verifyCode: String = "",
)
