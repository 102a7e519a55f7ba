/*
 * Labels the delete button, showing in-progress text while deleting is true; reading the state
 * recomposes the label on each change.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.DeleteButtonLabel(deleting: MutableState<Boolean>) {
    Text(if (deleting.value) "注销中…" else "确认注销")
}
