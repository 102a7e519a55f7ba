/*
 * Back-arrow icon button that calls onDone when tapped; its description covers both previous step
 * and close, and the arrow mirrors in right-to-left layouts.
 */
package com.elnora.fslp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun PublishTopBarIconButton(onDone: () -> Unit) {
    IconButton(onDone) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "上一步 / 关闭")
    }
}
