/*
 * Renders one owner listing as a card with a header, a metadata line, an optional price band, the
 * verify code and action buttons. The card only passes the shared MutableState values (msg, rows,
 * err, priceDialog) on to its buttons and never reads them. Relist or bump, and take down, run as
 * coroutines on the given scope and receive msg and rows. The price button only stores the row and
 * line in priceDialog. Media actions write msg and reload through
 * ListingManagerActions.loadListings.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnora.fslp.data.OwnerRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ManageListingsSectionContent(
    ln: String,
    row: OwnerRow,
    scope: CoroutineScope,
    phone: String,
    msg: MutableState<String?>,
    rows: MutableState<Map<String, List<OwnerRow>>?>,
    err: MutableState<String?>,
    priceDialog: MutableState<Pair<OwnerRow, String>?>,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Text(
                row.community ?: "—",
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
            // The three known status codes get fixed labels, and any other status string is shown
            // unchanged.
            val statusLabel =
                when (row.status) {
                    "live" -> "在架"
                    "off" -> "已下架"
                    "traded" -> "已成交"
                    else -> row.status
                }
            // Only "live" uses the primary colour, and every other status, including unknown ones,
            // is muted.
            Text(
                statusLabel,
                color = if (row.status == "live") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }

        // Null entries are dropped before the rest are joined with " · ", so a zero area or price
        // leaves no gap. For example, a "rent" line with rent 3000 shows "3000 元/月". A "biz" row
        // uses a monthly price only when its mode is "rent" and otherwise formats price with
        // Fmt.wan.
        val meta =
            listOfNotNull(
                Fmt.lineName(ln),
                row.district,
                Fmt.layout(row.rooms, row.halls, row.baths),
                if (row.area > 0) "${Fmt.round(row.area)}㎡" else null,
                when (ln) {
                    "rent" -> if (row.rent > 0) "${row.rent} 元/月" else null
                    "biz" -> if (row.mode == "rent" && row.price > 0) "${row.price} 元/月" else if (row.price > 0) Fmt.wan(row.price) else null
                    else -> if (row.price > 0) Fmt.wan(row.price) else null
                },
            ).joinToString(" · ")
        Text(meta, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)

        // Both bounds must be positive, so a single zero bound hides the whole band line.
        if (row.band_low > 0 && row.band_high > 0) {
            Text(
                "公允价带：${Fmt.wan(row.band_low)} ~ ${Fmt.wan(row.band_high)}",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        Text("核验编码 ${row.verify_code}", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The click launches the call on scope instead of running it inline, and
            // RelistOrBumpLabel chooses the text from the same row.
            TextButton(onClick = {
                scope.launch {
                    RelistOrBump(
                        row = row,
                        phone = phone,
                        line = ln,
                        msg = msg,
                        rows = rows,
                    )
                }
            }) { RelistOrBumpLabel(row) }
            // Nothing is saved here; the pair only stores the row and line for whatever shows the
            // dialog.
            TextButton(onClick = { priceDialog.value = row to ln }) { Text("改价") }
            // Take down is offered only while the listing is live.
            if (row.status == "live") {
                TextButton(onClick = { scope.launch { TakeDownListing(phone, ln, row, msg, rows) } }) { Text("下架") }
            }
        }

        // The photo counts come from list sizes, while vr_photos is passed directly as a count.
        // onRefresh reloads the whole listing map and reports failures through err.
        ListingMediaActions(
            line = ln,
            listingId = row.id,
            vrStatus = row.vr_status,
            vrCount = row.vr_photos,
            envCount = row.env_photos.size,
            photoCount = row.photos.size,
            onMsg = { msg.value = it },
            onRefresh = { ListingManagerActions.loadListings(scope, phone, rows, err) },
        )
    }
}
