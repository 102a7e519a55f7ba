/*
 * Requests a login code for the entered phone and reports the result through shared states.
 */
package com.elnora.fslp.ui

import androidx.compose.runtime.MutableState
import com.elnora.fslp.data.PhoneBody
import com.elnora.fslp.data.Store

internal suspend fun sendLoginCode(
    phone: MutableState<String>,
    err: MutableState<String?>,
    code: MutableState<String>,
    demoCode: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val r = Store.api.sendCode(PhoneBody(phone.value))
        if (r.error != null) err.value = "发送失败：${r.error}"
        else {
            // demo 模式：后端把验证码返回来，直接填好 + 提示可见
            r.demo_code?.let { code.value = it }
            // Never null after a successful reply: the demo code comes first, then the notice,
            // then a fixed message.
            demoCode.value = r.demo_code ?: r.notice ?: "验证码已下发，请查收短信"
        }
    } catch (e: Exception) { err.value = "发送失败：${e.message}" } finally { busy.value = false }
}
