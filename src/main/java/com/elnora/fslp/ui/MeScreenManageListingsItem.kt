/*
 * Renders the listing-management section as a lazy-list item, forwarding the detail callback.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MeScreenManageListingsItem(onOpenDetail: (String, String) -> Unit) {
    ManageListingsSection(onOpenDetail)
}
