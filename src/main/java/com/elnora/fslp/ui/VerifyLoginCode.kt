/*
 * Checks the phone and code with the API; on success it stores the token and phone in Store, then
 * calls onLogin.
 */
package com.elnora.fslp.ui

import androidx.compose.runtime.MutableState
import com.elnora.fslp.data.Store
import com.elnora.fslp.data.VerifyBody

internal suspend fun verifyLoginCode(
    onLogin: () -> Unit,
    phone: MutableState<String>,
    code: MutableState<String>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val r = Store.api.verify(VerifyBody(phone.value, code.value))
        // Copied to a local so that the null check smart-casts it for the assignment.
        val token = r.token
        // An ok reply without a token still counts as a failure.
        if (r.ok && token != null) {
            Store.token = token
            Store.phone = phone.value
            onLogin()
        } else err.value = "验证失败：${r.error ?: "验证码错误"}"
    } catch (e: Exception) { err.value = "登录失败：${e.message}" } finally { busy.value = false }
}
