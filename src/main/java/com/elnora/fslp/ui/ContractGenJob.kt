package com.elnora.fslp.ui

import androidx.compose.runtime.MutableState
import com.elnora.fslp.data.FromIntentBody
import com.elnora.fslp.data.IntentRow
import com.elnora.fslp.data.Store

// 买方生成合同：creates a contract from one intent.
// Runs as a coroutine; [busy] is cleared when the job finishes.
class ContractGenJob(
  private val row: IntentRow,
  private val refresh: () -> Unit,
  private val err: MutableState<String?>,
  private val busy: MutableState<Boolean>
) {
  suspend fun execute() {
    try {
      val resp = Store.buyerApi.contractFromIntent(
        Store.bearer(),
        FromIntentBody(Store.phone ?: "", row.id)
      )
      if (resp.error != null) {
        // Falls back to the raw error code when profileErr returns null.
        err.value = "生成失败：${profileErr(resp.error, resp.hint) ?: resp.error}"
      } else {
        refresh()
      }
    } catch (e: Exception) {
      err.value = "生成失败：${e.message}"
    } finally {
      // Runs on success, server error and exception alike, so busy never stays true and the
      // caller's busy state is always released.
      busy.value = false
    }
  }
}
