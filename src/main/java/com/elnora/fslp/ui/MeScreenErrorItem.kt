/*
 * Wraps a fixed message as a lazy-list item rendered through ErrorBox.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MeScreenErrorItem(private val message: String) { @Composable operator fun LazyItemScope.invoke() { ErrorBox(message) } }
