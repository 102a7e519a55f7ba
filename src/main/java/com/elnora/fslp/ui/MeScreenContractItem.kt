/*
 * Renders the contract section as one lazy-list item, passing both navigation callbacks through
 * unchanged.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MeScreenContractItem(onOpenDetail: (String, String) -> Unit, onOpenFlow: (Long) -> Unit) {
    ContractSection(
        onOpenDetail,
        onOpenFlow
    )
}
