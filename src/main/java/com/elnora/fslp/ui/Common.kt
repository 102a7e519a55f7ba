/*
 * Shared Compose building blocks for the app's screens: styled price and title text, a
 * verification badge, a listing summary card, loading and error blocks, and a branded header.
 * ListingCard builds on PriceText and VerifyChip and formats listing fields through Fmt.
 * BrandHeader keeps a local flag that the city button sets to open CityPickerDialog, and the
 * dialog's dismiss clears it. ErrorBox and ConnErrorCard use the same tinted red surface and text
 * colour; only ConnErrorCard adds a retry button. profileErr returns null for any code other than
 * PROFILE_REQUIRED, so callers can fall back to their own message.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.elnora.fslp.R
import com.elnora.fslp.data.Listing

/** 把后端 error code 映射成可读中文；PROFILE_REQUIRED 可携带服务端文案 hint。 */
fun profileErr(error: String?, hint: String?): String? = when (error) {
  "PROFILE_REQUIRED" -> hint ?: "请先在「我的」填写真实姓名、证件号与收款银行账户"
  else -> null
}

/**
 * Primary colour, bold, 17sp. ListingCard uses this for all three of its price branches, so prices
 * look the same for every listing line.
 */
@Composable
fun PriceText(text: String, modifier: Modifier = Modifier) {
  Text(text, modifier = modifier, color = MaterialTheme.colorScheme.primary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
}

/** 核验徽章（有限色，非渐变） */
@Composable
fun VerifyChip(code: String) {
  // The code is shown as given after the fixed label, with no check for blank or missing values.
  Surface(shape = RoundedCornerShape(6.dp),
    color = MaterialTheme.colorScheme.primaryContainer) {
    Text("已验真 $code", modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
      color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = 10.sp)
  }
}

@Composable
fun SectionTitle(title: String, modifier: Modifier = Modifier) {
  Text(title, modifier = modifier, color = MaterialTheme.colorScheme.onSurface,
    fontSize = 17.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun ListingCard(listing: Listing, onClick: () -> Unit) {
  // The whole card is clickable, so a tap on the image, text or badge calls onClick.
  Card(
    modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    shape = RoundedCornerShape(14.dp),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
  ) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // 实拍图
      val p = listing.photos?.firstOrNull()
      // Only the first photo is shown. A null or empty photo list leaves out the image, and the
      // card then holds only the text rows.
      if (p != null) {
        AsyncImage(
          model = ImageRequest.Builder(LocalContext.current).data(Fmt.img(p)).crossfade(true).build(),
          contentDescription = "实拍图",
          modifier = Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(10.dp)),
          contentScale = ContentScale.Crop,
        )
      }
      Row(verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The weight makes the community name take the remaining width, which keeps the badge at
        // the right edge. A null name shows a dash.
        Text(listing.community ?: "—", modifier = Modifier.weight(1f),
          fontSize = 16.sp, fontWeight = FontWeight.Bold)
        VerifyChip(listing.verify_code)
      }
      // listOfNotNull drops every part that is null. Area is left out when it is zero or negative.
      // For example, with a district and a floor, a null layout and area 0, only the district and
      // the floor are joined with " · ".
      Text(
        listOfNotNull(listing.district,
          Fmt.layout(listing.rooms, listing.halls, listing.baths),
          if (listing.area > 0) "${Fmt.round(listing.area)}㎡" else null, listing.floor)
          .joinToString(" · "),
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
      )
      Row(verticalAlignment = Alignment.Bottom) {
        // The branches are checked in order. With line "biz" and mode "rent", the price field is
        // shown per month. With line "rent", the rent field is shown per month. Everything else,
        // including line "biz" with mode "sale", is formatted with Fmt.wan.
        when {
          listing.line == "biz" && listing.mode != "sale" ->   // 商铺·出租：按月租展示
            PriceText("${listing.price} 元/月")
          listing.line == "rent" -> PriceText("${listing.rent} 元/月")
          else -> PriceText(Fmt.wan(listing.price))
        }
        if (listing.line == "biz") {
          // Any mode other than "sale" is labelled as rental. This matches the price branch above,
          // which treats every non-sale biz listing as monthly.
          Text("  " + Fmt.bizKind(listing.kind) + (if (listing.mode == "sale") " · 售" else " · 租"),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        // The deposit rule appears only for rent listings, and only when it has visible text.
        if (listing.line == "rent" && !listing.deposit_rule.isNullOrBlank()) {
          Text("  " + listing.deposit_rule, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
      }
    }
  }
}

/** 行内消息卡 */
@Composable
fun MsgCard(text: String, color: Color = MaterialTheme.colorScheme.surfaceVariant) {
  // The default colour is read from the theme at call time, so it follows the current colour
  // scheme.
  Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = color) {
    Text(text, modifier = Modifier.padding(12.dp), fontSize = 13.sp)
  }
}

@Composable
fun Loading(text: String = "加载中…") {
  Row(Modifier.fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.Center) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}

/** 统一错误提示块 */
@Composable
fun ErrorBox(msg: String, modifier: Modifier = Modifier) {
  // The caller's modifier is applied before fillMaxWidth, so callers can add padding but the box
  // always spans the width.
  Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
    color = Color(0x14CC4444)) {
    Text(msg, modifier = Modifier.padding(12.dp),
      color = Color(0xFFB03A3A), fontSize = 13.sp)
  }
}

/** 网络异常 + 重试入口 */
@Composable
fun ConnErrorCard(msg: String, modifier: Modifier = Modifier, onRetry: () -> Unit) {
  Surface(
    modifier = modifier.fillMaxWidth(),
    shape = RoundedCornerShape(10.dp),
    color = Color(0x14CC4444),
  ) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Text(
        msg,
        color = Color(0xFFB03A3A),
        fontSize = 13.sp,
      )
      // The card does not hide itself on retry. The caller decides whether to keep showing it
      // after onRetry runs.
      OutlinedButton(onClick = onRetry) { Text("重 试") }
    }
  }
}

@Composable
fun BrandHeader(title: String = "业主直聊", subtitle: String? = null) {
  // remember keeps the flag across recompositions of this header. It is not saved across
  // configuration changes, so an open picker closes when that happens.
  var openCityPicker by remember { mutableStateOf(false) }
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(MaterialTheme.colorScheme.background)
      .padding(horizontal = 16.dp, vertical = 8.dp),
    verticalArrangement = Arrangement.Top,
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // LOGO 盒子
      Surface(
        modifier = Modifier.wrapContentWidth(),
        shape = RoundedCornerShape(10.dp),
        color = Color.White,
      ) {
        Image(
          painter = painterResource(id = R.drawable.brand_lockup),
          contentDescription = title,
          modifier = Modifier
            .height(40.dp)
            .padding(horizontal = 8.dp, vertical = 4.dp),
          contentScale = ContentScale.Fit,
        )
      }
      // The weighted spacer pushes the city button to the far right of the logo row.
      Spacer(Modifier.weight(1f))
      TextButton(onClick = { openCityPicker = true }) {
        CityButtonLabel()
      }
    }
    // 渐变胶囊 + 粗体标语
    Text(
      text = "全程AI辅助，服务费500-5000封顶安全完成交易",
      modifier = Modifier
        .fillMaxWidth()
        .padding(top = 8.dp)
        .clip(RoundedCornerShape(999.dp))
        .background(
          Brush.linearGradient(
            listOf(
              Color(0xFFFFE58A),
              Color(0xFFFFC53D),
              Color(0xFFFFB020),
            )
          )
        )
        .padding(horizontal = 12.dp, vertical = 7.dp),
      color = Color(0xFF5C3A00),
      fontSize = 12.sp,
      fontWeight = FontWeight.ExtraBold,
      lineHeight = 16.sp,
    )
    // With a null subtitle, the line is not drawn and no extra top padding is added.
    if (subtitle != null) {
      Text(
        subtitle,
        modifier = Modifier.padding(top = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp
      )
    }
  }
  // The dialog sits outside the Column and is composed only while the flag is true. Its onDismiss
  // clears the flag, which removes it from composition.
  if (openCityPicker) {
    CityPickerDialog(onDismiss = { openCityPicker = false })
  }
}

/** 头部城市按钮：当前城市名 + 下拉提示。 */
@Composable
private fun CityButtonLabel() {
  // The label is the current CitySession name followed by a down-arrow glyph, read each time this
  // composes.
  Text(CitySession.name + " ▾", fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
