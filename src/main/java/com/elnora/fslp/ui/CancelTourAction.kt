/*
 * Cancels one tour through the buyer API, then either calls onChanged or puts a prefixed message
 * into err, whether the reply carried an error or the call threw.
 */
package com.elnora.fslp.ui

import androidx.compose.runtime.MutableState
import com.elnora.fslp.data.MeTour
import com.elnora.fslp.data.Store
import com.elnora.fslp.data.TourCancelBody

internal class CancelTourAction(
    private val t: MeTour,
    private val onChanged: () -> Unit,
    private val err: MutableState<String?>,
    private val busy: MutableState<Boolean>
) {


    suspend operator fun invoke() {
        try {
            val r = Store.buyerApi.cancelTour(Store.bearer(), TourCancelBody(Store.phone ?: "", t.id))
            if (r.error != null) err.value = "取消失败：${r.error}" else onChanged()
        } catch (e: Exception) {
            err.value = "取消失败：${e.message}"
        } finally {
            // Cleared after success, an error reply or an exception alike.
            busy.value = false
        }
    }
}
