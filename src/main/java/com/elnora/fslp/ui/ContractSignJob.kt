/*
 * Asks the buyer API to sign one contract for the current phone, then either refreshes the
 * caller's data or puts a prefixed message into err. The busy flag is reset however the call ends.
 */
package com.elnora.fslp.ui

import androidx.compose.runtime.MutableState
import com.elnora.fslp.data.ContractRow
import com.elnora.fslp.data.SignBody
import com.elnora.fslp.data.Store

// 买方签约：signs one contract.
class ContractSignJob(
  private val row: ContractRow,
  private val refresh: () -> Unit,
  private val err: MutableState<String?>,
  private val busy: MutableState<Boolean>
) {
  suspend fun execute() {
    try {
      val resp = Store.buyerApi.contractSign(
        Store.bearer(),
        SignBody(Store.phone ?: "", row.id)
      )
      if (resp.error != null) {
        err.value = "签署失败：${profileErr(resp.error, resp.hint) ?: resp.error}"
      } else {
        refresh()
      }
    } catch (e: Exception) {
      err.value = "签署失败：${e.message}"
    } finally {
      // This runs after errors and exceptions too, so the button never stays stuck busy.
      busy.value = false
    }
  }
}
