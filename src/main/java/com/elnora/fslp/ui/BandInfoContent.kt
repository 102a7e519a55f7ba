/*
 * Renders a padded section showing a listing's fair price band: a bold heading, the low-to-high
 * range from band, and band.advice below it. The unit for the range depends on line and
 * listing.mode, and wan amounts are formatted through Fmt.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnora.fslp.data.Band
import com.elnora.fslp.data.Listing

@Composable
fun BandInfoContent(
    line: String,
    listing: Listing,
    band: Band,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("公允价带", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimaryContainer)
        // Rent, and business listings that are not for sale, are priced per month; everything else in 万
        val unit = if (line == "rent" || (line == "biz" && listing.mode != "sale")) "元/月" else "万"
        // In 万 mode both bounds go through Fmt.wan. Otherwise the raw number is shown with the
        // unit appended, so a rent band with low 3500 becomes "3500 元/月".
        val low = if (unit == "万") Fmt.wan(band.low) else "${band.low} $unit"
        val high = if (unit == "万") Fmt.wan(band.high) else "${band.high} $unit"
        Text("同小区参考区间：$low ~ $high", fontSize = 13.sp, color = MaterialTheme.colorScheme.onPrimaryContainer)
        Text(band.advice, fontSize = 13.sp, color = MaterialTheme.colorScheme.onPrimaryContainer)
    }
}
