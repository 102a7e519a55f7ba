/*
 * Shows the tour at a given index as a lazy-list row, and gives each row a RefreshAction on the
 * shared refreshKey.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elnora.fslp.data.MeTour

public class TourItemContent(
	private val items: List<MeTour>,
	private val refreshKey: MutableState<Int>
) {
	@Composable
	public operator fun invoke(
		scope: LazyItemScope,
		index: Int
	): Unit {
		// index must lie within items, or the lookup throws.
		TourRow(items[index], remember {
			RefreshAction(refreshKey)
		})
	}
}
