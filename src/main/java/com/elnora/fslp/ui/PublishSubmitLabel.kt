/*
 * Submit button text that reads busy.value, so it recomposes and shows the verifying message while
 * busy is true.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PublishSubmitLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "验真中…" else "提交挂牌（免费）")
}
