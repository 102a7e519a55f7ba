/*
 * Renders the favorites section as a lazy-list item, forwarding the detail-opening callback.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MeScreenFavoritesItem(onOpenDetail: (String, String) -> Unit) {
    FavoritesSection(onOpenDetail)
}
