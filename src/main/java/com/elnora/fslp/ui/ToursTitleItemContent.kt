/*
 * Lazy-list header that shows the tours section title with the count of d.tours in parentheses.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elnora.fslp.data.MeResp

internal class ToursTitleItemContent(private val d: MeResp) {
	@Composable
	public operator fun invoke(scope: LazyItemScope): Unit {
		SectionTitle("我约看的房（${d.tours.size}）")
	}
}
