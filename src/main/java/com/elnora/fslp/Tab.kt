/*
 * One bottom bar entry: the screen it jumps to, plus a predicate that marks it selected.
 */
package com.elnora.fslp

import androidx.compose.ui.graphics.vector.ImageVector

data class Tab(
    val screen: Screen,
    val label: String,
    val icon: ImageVector,
    val selected: (Screen) -> Boolean,
)
