/*
 * Renders the scrolling body of a listing detail screen from state holders passed in by the
 * caller. It checks the error state first and the detail state second. When detail is present it
 * stacks photos, a summary card, an owner badge, the owner note, band info, the deposit rule and
 * two action buttons. The body reads errState and detailState. Its buttons only set showOfferState
 * or showTourState to true, and toastState is handed on to TourButtonLabel.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnora.fslp.data.Listing
import com.elnora.fslp.data.ListingDetail

/**
 * DetailScreen 滚动主体：出错显示错误，未加载显示加载中，否则展示房源详情与出价/预约按钮。
 */
@Composable
fun DetailScreenBody(
    pad: PaddingValues,
    line: String,
    errState: MutableState<String?>,
    detailState: MutableState<ListingDetail?>,
    showOfferState: MutableState<Boolean>,
    showTourState: MutableState<Boolean>,
    toastState: MutableState<String?>,
) {
    // padding(pad) comes before verticalScroll, so the scaffold insets stay fixed outside the
    // scrolled area. The inner 16dp padding is applied after the scroll, so it scrolls with the
    // content; swapping the order would change which padding moves.
    Column(
        modifier = Modifier
            .padding(pad)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when {
            // The error branch is tested first, so a non-null error hides the detail even when the
            // detail has already loaded.
            errState.value != null -> ErrorBox(errState.value!!)
            detailState.value == null -> Loading()
            else -> {
                val d = detailState.value!!
                val l = d.listing
                if (l.photos.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each photo item is keyed by its photo string. PhotoItemContent
                            // receives the whole list plus the index rather than a single photo.
                            items(l.photos.size, key = { l.photos[it] }) { i ->
                                PhotoItemContent(l.photos, i)
                            }
                        }
                        Text(
                            "业主实拍 ${l.photos.size} 张",
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surface,
                ) { ListingSummary(l, line) }
                // The review badge appears only when owner_phone is non-null, and the phone value
                // is passed into it.
                l.owner_phone?.let { OwnerReviewBadge(it) }
                if (!l.note.isNullOrBlank()) {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) { NoteContent(l) }
                }
                // The band card is drawn only when the loaded detail carries a band; line and
                // listing are passed alongside it.
                d.band?.let {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) { BandInfoContent(line, l, it) }
                }
                // Rent listings, and biz listings whose mode is not "sale", show a one-month
                // amount from estimateIntentAmount called with 1L. Every other case falls to the
                // percentage rule, including biz with mode "sale" and any unrecognised line.
                val rule = when (line) {
                    "rent" -> "一个月租金锁房（${estimateIntentAmount("rent", l, 1L)} 元）"
                    "biz" -> if (l.mode != "sale") {
                        "一个月租金锁房（${estimateIntentAmount("biz", l, 1L)} 元）"
                    } else {
                        "出价的 2%、不低于 2 万"
                    }
                    else -> "出价的 2%、不低于 2 万"
                }
                Text(
                    "意向金规则：$rule · 进监管户，验真过户后才放款",
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The click only sets the flag to true; nothing in this function sets it back to
                // false.
                Button(
                    onClick = { showOfferState.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { OfferButtonLabel() }
                OutlinedButton(
                    onClick = { showTourState.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { TourButtonLabel(toastState) }
            }
        }
    }
}

/** 房源概要：小区、核验码、区域户型面积楼层、价格 */
@Composable
private fun ListingSummary(l: Listing, line: String) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // weight(1f) gives the community name all the width left in the row, which keeps
            // VerifyChip pushed to the end. A null community shows "—".
            Text(l.community ?: "—", modifier = Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            VerifyChip(l.verify_code)
        }
        // listOfNotNull drops null parts before joining with " · ". The area part is null when
        // area is 0 or below, so an area of 0 adds no ㎡ segment.
        Text(
            listOfNotNull(if (line == "biz") Fmt.bizKind(l.kind) else Fmt.lineName(line), l.district, l.street,
                Fmt.layout(l.rooms, l.halls, l.baths), if (l.area > 0) "${Fmt.round(l.area)}㎡" else null, l.floor)
                .joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
        )
        // Same units as ListingCard: rent reads the rent field, biz not for sale the price as 元/月.
        when {
            // Rent reads the rent field, while biz not for sale reads price with a per-month
            // suffix. Everything else formats price through Fmt.wan.
            line == "rent" -> PriceText("${l.rent} 元/月")
            line == "biz" && l.mode != "sale" -> PriceText("${l.price} 元/月")
            else -> PriceText(Fmt.wan(l.price))
        }
        // The deposit terms are shown only on the rent line, and only when deposit_rule is
        // non-blank.
        if (line == "rent" && !l.deposit_rule.isNullOrBlank()) {
            Text("押付：${l.deposit_rule}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

/** 业主说明 */
@Composable
private fun NoteContent(l: Listing) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("业主说明", fontWeight = FontWeight.Bold, fontSize = 14.sp)
        // The ?: "" fallback only guards the type, because DetailScreenBody draws this card only
        // when note is non-blank.
        Text(l.note ?: "", fontSize = 13.sp)
    }
}

/** 出意向按钮 label */
@Composable
private fun RowScope.OfferButtonLabel() {
    // The RowScope receiver lets this label be called inside the Button content lambda, which runs
    // in RowScope.
    Text("出意向", modifier = Modifier.padding(vertical = 4.dp), fontWeight = FontWeight.Bold)
}
