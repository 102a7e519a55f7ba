/*
 * Shows the offer-confirm button's text, which changes while the shared busy flag is true.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 确认出价按钮 label
class ConfirmOfferLabel(private val busy: MutableState<Boolean>) {
  /**
   * Reading busy.value makes this label recompose whenever the flag flips.
   */
  @Composable operator fun RowScope.invoke() { Text(if (busy.value) "提交中…" else "确认出意向") }
}
