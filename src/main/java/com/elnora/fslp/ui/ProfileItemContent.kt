/*
 * Shows the profile section as a lazy-list item and hands it a callback that adds one to
 * refreshKey.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elnora.fslp.data.MeResp

internal class ProfileItemContent(
	private val d: MeResp,
	private val refreshKey: MutableState<Int>
) {
	@Composable
	public operator fun invoke(scope: LazyItemScope): Unit {
		// remember keeps one callback instance across recompositions of this item.
		ProfileSection(d.profile, remember {
			{
				refreshKey.value = refreshKey.value + 1
			}
		})
	}
}
