/*
 * Shows the buyer's sign button text at 12sp, with a separate label while busy is true.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

// 买方签约按钮 label
class SignButtonLabel(private val busy: MutableState<Boolean>) {
  /**
   * This recomposes whenever busy changes.
   */
  @Composable operator fun RowScope.invoke() { Text(if (busy.value) "签署中…" else "我签署（确认条款）", fontSize = 12.sp) }
}
