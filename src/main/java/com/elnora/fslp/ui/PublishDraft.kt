/*
 * Keeps one shared publish-listing draft as Compose state, so any UI that reads it recomposes on
 * change, and mirrors it to Store as Gson JSON of PublishDraftSnap. ensureLoaded restores the
 * saved draft once, and persist writes nothing until it has run. clear resets every field and
 * deletes the stored JSON.
 */
package com.elnora.fslp.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elnora.fslp.data.Store
import com.google.gson.Gson

// 发布草稿：状态保存在 object 中，并可持久化到 Store。
object PublishDraft {
    /**
     * Becomes true on the first ensureLoaded call and is never reset, not even by clear.
     */
    private var loaded = false
    private val gson = Gson()

    var step by mutableIntStateOf(0)
    var line by mutableStateOf("sale")       // 线路
    // null = 未选；持久化时存为空串
    var district by mutableStateOf<String?>(null)
    var street by mutableStateOf("")
    var community by mutableStateOf("")
    var rooms by mutableStateOf<Int?>(null)
    var halls by mutableIntStateOf(0)
    var baths by mutableIntStateOf(0)
    var area by mutableStateOf("")
    var floorCur by mutableStateOf<Int?>(null)
    var floorTotal by mutableStateOf<Int?>(null)
    var price by mutableStateOf("")
    var deposit by mutableStateOf("押一付一")           // 租金押付
    var bizKind by mutableStateOf("shop")
    var bizMode by mutableStateOf("sale")
    var deedNo by mutableStateOf("")
    var listingId by mutableStateOf("")
    var listingLine by mutableStateOf("")
    var verifyCode by mutableStateOf("")

    /**
     * Joins whichever floor numbers are set, e.g. floorCur 3 and floorTotal 18 give "3/18", only
     * floorTotal 18 gives "18", and neither gives "".
     */
    val floorText: String
        get() = when {
            floorCur != null && floorTotal != null -> "${floorCur}/${floorTotal}"
            floorCur != null -> floorCur.toString()
            floorTotal != null -> floorTotal.toString()
            else -> ""
        }

    // 首次调用时从 Store 恢复上次草稿。
    fun ensureLoaded() {
        if (loaded) return
        // Set before reading, so missing or unparsable JSON still counts as loaded and is not read
        // again.
        loaded = true
        val json = Store.publishDraftJson ?: return
        // Any exception ends the restore silently; fields not yet assigned keep their current
        // values.
        try {
            val d = gson.fromJson(json, PublishDraftSnap::class.java) ?: return
            step = d.step
            line = d.line
            // Restores the empty string written by persist back to null.
            district = d.district.ifBlank { null }
            street = d.street; community = d.community
            rooms = d.rooms; halls = d.halls; baths = d.baths
            area = d.area; floorCur = d.floorCur; floorTotal = d.floorTotal
            // Blank deposit, bizKind and bizMode fall back to the same defaults that clear uses.
            price = d.price; deposit = d.deposit.ifBlank { "押一付一" }
            bizKind = d.bizKind.ifBlank { "shop" }
            bizMode = d.bizMode.ifBlank { "sale" }
            deedNo = d.deedNo
            listingId = d.listingId; listingLine = d.listingLine
            verifyCode = d.verifyCode
        } catch (_: Exception) {
        }
    }

    // 写回 Store；仅在 ensureLoaded 之后写，避免默认状态覆盖已保存的草稿。
    fun persist() {
        if (!loaded) return
        // Arguments are positional, so their order must match the PublishDraftSnap constructor.
        Store.publishDraftJson = gson.toJson(
            PublishDraftSnap(
                step, line, district ?: "", street, community, rooms, halls, baths,
                area, floorCur, floorTotal, price, deposit, bizKind, bizMode,
                deedNo, listingId, listingLine, verifyCode,
            )
        )
    }

    /**
     * Leaves loaded unchanged, so a later persist saves the reset draft.
     */
    fun clear() {
        step = 0; line = "sale"; district = null; street = ""; community = ""
        rooms = null; halls = 0; baths = 0; area = ""
        floorCur = null; floorTotal = null; price = ""; deposit = "押一付一"
        bizKind = "shop"; bizMode = "sale"; deedNo = ""
        listingId = ""; listingLine = ""; verifyCode = ""
        Store.publishDraftJson = null
    }
}
