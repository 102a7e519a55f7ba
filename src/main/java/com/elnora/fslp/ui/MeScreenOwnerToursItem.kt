/*
 * Renders the owner tours section from the owner_tours field of an already-loaded MeResp.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elnora.fslp.data.MeResp

@Composable
internal fun LazyItemScope.MeScreenOwnerToursItem(resp: MeResp) {
    OwnerToursSection(resp.owner_tours)
}
