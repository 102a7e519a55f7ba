/*
 * Labels the forward button with STEP_TITLES entry d.step + 1, falling back to 继续 when no such
 * entry exists.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PublishNextStepLabel(d: PublishDraft) {
    Text(
        "下一步 · ${STEP_TITLES.getOrElse(d.step + 1) { "继续" }}",
    )
}
