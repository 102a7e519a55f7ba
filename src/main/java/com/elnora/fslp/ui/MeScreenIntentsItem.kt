/*
 * Renders the intents section as a lazy-list item. Its third callback adds one to the shared
 * refreshKey on each call, so a value of 3 becomes 4.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.MeScreenIntentsItem(onOpenDetail: (String, String) -> Unit, onOpenFlow: (Long) -> Unit, refreshKey: MutableState<Int>) {
    IntentsSection(
        onOpenDetail,
        onOpenFlow,
        { refreshKey.value += 1 }
    )
}
