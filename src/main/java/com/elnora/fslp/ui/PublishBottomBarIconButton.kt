/*
 * Right-arrow icon button that calls onDone when tapped; its content description is empty, so
 * screen readers announce no label.
 */
package com.elnora.fslp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun PublishBottomBarIconButton(onDone: () -> Unit) {
    IconButton(onDone) {
        Icon(Icons.Filled.KeyboardArrowRight, "")
    }
}
