/*
 * Shows LoginForm as a lazy-list item whose callback only increments the shared refresh counter.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MeScreenLoginItem(private val refreshKey: MutableState<Int>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        LoginForm { refreshKey.value++ }
    }
}
