/*
 * Deletes the account through the buyer API: on success it logs out and clears the profile data,
 * while an error reply or an exception only sets err.
 */
package com.elnora.fslp.ui

import androidx.compose.runtime.MutableState
import com.elnora.fslp.data.MeResp
import com.elnora.fslp.data.Store

internal suspend fun confirmAccountDeletion(
    err: MutableState<String?>,
    meData: MutableState<MeResp?>,
    deleting: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    refreshKey: MutableState<Int>,
) {
    try {
        val r = Store.buyerApi.deleteAccount(Store.bearer())
        if (r.error != null) err.value = "注销失败：${r.error}"
        else {
            Store.logout()
            meData.value = null
        }
    } catch (e: Exception) {
        err.value = "注销失败：${e.message ?: "网络异常"}"
    } finally {
        deleting.value = false
        confirmDelete.value = false
        // Changes on every outcome, including failures, so each attempt is signalled.
        refreshKey.value++
    }
}
