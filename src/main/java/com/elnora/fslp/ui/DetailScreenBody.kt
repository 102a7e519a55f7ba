package com.elnora.fslp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnora.fslp.data.ListingDetail

/**
 * DetailScreen 滚动主体：出错显示错误，未加载显示加载中，否则展示房源详情与出价/预约按钮。
 */
@Composable
private fun DetailScreenBody(
    pad: PaddingValues,
    line: String,
    errState: MutableState<String?>,
    detailState: MutableState<ListingDetail?>,
    showOfferState: MutableState<Boolean>,
    showTourState: MutableState<Boolean>,
    toastState: MutableState<String?>,
) {
    // Scaffold padding goes outside the scroll so the insets stay fixed, while the 16dp padding
    // inside scrolls with the content.
    Column(
        modifier = Modifier
            .padding(pad)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // An error takes precedence, so a loaded detail stays hidden while errState is set.
        when {
            errState.value != null -> ErrorBox(errState.value!!)
            detailState.value == null -> Loading()
            else -> {
                // This branch runs only when errState is null and detailState is non-null.
                val d = detailState.value!!
                val l = d.listing
                if (l.photos.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Photo values are used as item keys, so each photo in the list must
                            // be distinct, since LazyRow rejects duplicate keys.
                            items(l.photos, key = { it }) { photo ->
                                PhotoItem(photo)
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
                ) { SurfaceSummary(l, line) }
                // A null or blank note shows no card.
                if (!l.note.isNullOrBlank()) {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) { NoteContent(l) }
                }
                d.band?.let {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) { BandContent(line, l, it) }
                }
                // Rent always locks with one month's rent, and biz does too unless the listing
                // mode is "sale". Every other case uses 2% of the offer with a floor of 20,000: an
                // offer of 500,000 gives 20,000, and 2,000,000 gives 40,000.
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
                // These buttons only raise flags, and the dialogs are shown by whoever reads those
                // states.
                Button(
                    onClick = { showOfferState.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { OfferButtonLabel() }
                OutlinedButton(
                    onClick = { showTourState.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { ToastButtonLabel(toastState) }
            }
        }
    }
}
