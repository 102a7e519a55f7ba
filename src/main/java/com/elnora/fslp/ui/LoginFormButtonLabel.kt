/*
 * Labels the login form's code-request button from the busy and demoCode states.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.LoginFormButtonLabel(busy: MutableState<Boolean>, demoCode: MutableState<String?>) {
    // Once demoCode is set, the ellipsis is no longer shown even while busy is true.
    Text(if (busy.value && demoCode.value == null) "…" else "获取验证码")
}
