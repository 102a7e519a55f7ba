/*
 * Lazy-list item that shows TodaySection and passes the onOpenFlow callback through unchanged.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TodaySectionItemContent(private val onOpenFlow: (Long) -> Unit) {
	@Composable
	public operator fun invoke(it: LazyItemScope): Unit {
		TodaySection(onOpenFlow)
	}
}
