/*
 * Calls Store.api.aiCopy with the listing fields plus CitySession.code, then reports back through
 * caller-owned Compose states: the response goes into ok, and any exception's message goes into
 * error.
 */
package com.elnora.fslp.ui

import androidx.compose.runtime.MutableState
import com.elnora.fslp.data.AiCopyBody
import com.elnora.fslp.data.AiCopyResp
import com.elnora.fslp.data.Store

/** Requests AI listing copy for the entered listing details; always clears the busy flag when done. */
internal suspend fun aiCopyRequest(
    line: String,
    district: String?,
    street: String,
    community: String,
    rooms: Int?,
    area: String,
    floor: String,
    priceYuan: Long,
    ok: MutableState<AiCopyResp?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Missing inputs get defaults before sending: a null district becomes empty, null rooms
        // becomes 2, and an area like "abc" becomes 90.0 while "85.5" passes as 85.5.
        val r = Store.api.aiCopy(
            AiCopyBody(
                line,
                CitySession.code,
                district ?: "",
                street,
                community.trim(), rooms ?: 2,
                area.toDoubleOrNull() ?: 90.0,
                floor,
                priceYuan,
            ),
        )
        ok.value = r
    } catch (e: Exception) { error.value = e.message ?: "AI 暂时不可用" } finally { busy.value = false }
}
