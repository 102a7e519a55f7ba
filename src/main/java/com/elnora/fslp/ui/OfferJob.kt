/*
 * Submits an offer on one listing through the buyer API. An API error goes into err, and success
 * goes to onDone with a message that depends on whether payment is still pending. Busy is cleared
 * at the end.
 */
package com.elnora.fslp.ui

import androidx.compose.runtime.MutableState
import com.elnora.fslp.data.IntentBody
import com.elnora.fslp.data.Listing
import com.elnora.fslp.data.Store

// 出意向金：submits one offer and reports back.
// The [onDone] callback receives the success message; errors are
// surfaced through [err].
class OfferJob(
  private val line: String,
  private val listing: Listing,
  private val offerYuan: Long,
  private val onDone: (String) -> Unit,
  private val err: MutableState<String?>,
  private val busy: MutableState<Boolean>
) {
  suspend fun execute() {
    try {
      val out = Store.buyerApi.createIntent(
        Store.bearer(),
        IntentBody(Store.phone ?: "", line, listing.id, offerYuan)
      )
      // The error field is checked before status, so a response carrying both counts as a failure.
      if (out.error != null) {
        err.value = "出价失败：${profileErr(out.error, out.hint) ?: out.error}"
      } else if (out.status == "pending_pay") {
        onDone("意向已登记（待支付），可在「我的 → 意向金」继续支付")
      } else {
        // Any status other than pending_pay, including null, is reported as money already in
        // escrow.
        onDone("意向金 ${Fmt.money(out.amount)} 已进监管户（${out.escrow_no}），业主接受后转签约")
      }
    } catch (e: Exception) {
      err.value = "出价失败：${e.message ?: "网络异常"}"
    } finally {
      busy.value = false
    }
  }
}
