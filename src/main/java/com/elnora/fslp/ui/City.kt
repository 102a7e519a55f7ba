/*
 * Renders the city picker dialog and the empty-city card, both working through the shared
 * CitySession object. The picker filters CitySession.groups by a search term and shows each
 * province header followed by its cities. Tapping a city calls CitySession.set. The card reads
 * CitySession.code and loads that city's demand count and nearby cities from Store.api. Logged-in
 * users can subscribe from the card, and tapping a nearby entry switches the session city, which
 * keys the effect to reload.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.elnora.fslp.data.CityNotifyBody
import com.elnora.fslp.data.GeoGroup
import com.elnora.fslp.data.NearbyCity
import com.elnora.fslp.data.Store

import kotlinx.coroutines.launch

// 成都行政区列表。
val CD_DISTRICTS = listOf(
  "锦江区", "青羊区", "金牛区", "武侯区", "成华区", "龙泉驿区",
  "青白江区", "新都区", "温江区", "双流区", "郫都区", "新津区",
  "金堂县", "大邑县", "蒲江县", "都江堰市", "彭州市", "邛崃市", "崇州市", "简阳市",
  "高新南区", "天府新区", "东部新区",
)

// 城市选择器：搜索 + 按省分组，标"已开通"。
@Composable
fun CityPickerDialog(onDismiss: () -> Unit) {
  // The search text is held by remember, so it starts empty each time this dialog enters
  // composition.
  var q by remember { mutableStateOf("") }
  val groups = CitySession.groups
  // The list is recomputed only when the query or groups change. A blank or whitespace-only query
  // returns every group unchanged. Otherwise a city matches if its name contains the trimmed text,
  // case-sensitively, or its code contains it, ignoring case.
  val shown: List<GeoGroup> = remember(q, groups) {
    val k = q.trim()
    if (k.isEmpty()) CitySession.groups
    else CitySession.groups.mapNotNull { g ->
      val cs = g.cities.filter { it.name.contains(k) || it.code.contains(k, ignoreCase = true) }
      // Provinces left with no matching city are dropped, so their header is not drawn either.
      // Kept provinces are copies that hold only the matching cities.
      if (cs.isEmpty()) null else g.copy(cities = cs)
    }
  }
  Dialog(onDismissRequest = onDismiss) {
    Surface(
      modifier = Modifier.fillMaxWidth().fillMaxHeight(0.85f),
      shape = RoundedCornerShape(16.dp),
    ) {
      Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("选择城市", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Text(
          "全国地级市均可进入；成都 / 深圳 / 郑州已开通房源，其余城可挂牌或订阅开城。",
          color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
        )
        OutlinedTextField(
          value = q, onValueChange = { q = it },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("搜索城市") },
          singleLine = true,
        )
        // weight(1f) lets the list take whatever height remains inside the 85% surface, keeping
        // the cancel button on screen.
        LazyColumn(
          Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
          shown.forEach { g ->
            item(key = "p-" + g.province) {
              Text(
                g.province, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
              )
            }
            items(g.cities, key = { it.code }) { c ->
              val tag = if (CitySession.open.contains(c.code)) " · 已开通" else ""
              Text(
                c.name + tag, fontSize = 15.sp,
                fontWeight = if (c.code == CitySession.code) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier
                  .fillMaxWidth()
                  .clickable { CitySession.set(c.code, c.name); onDismiss() }
                  .padding(vertical = 10.dp),
              )
            }
          }
        }
        // Cancel closes the dialog and leaves the session city unchanged.
        TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("取消") }
      }
    }
  }
}

// 该城尚无房源时的空态：展示开城需求人数、开城提醒订阅与已开城市入口。
@Composable
fun EmptyCityCard() {
  val code = CitySession.code
  // Null means the count is not loaded or the request failed, and then the demand line is hidden
  // entirely.
  var demand by remember { mutableStateOf<Int?>(null) }
  var nearby by remember { mutableStateOf<List<NearbyCity>>(emptyList()) }
  var note by remember { mutableStateOf<String?>(null) }
  var busy by remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  // Runs again whenever the city code changes. Each request fails on its own and silently, clearing
  // the previous city's value.
  LaunchedEffect(code) {
    try { demand = Store.api.cityDemand(code).count } catch (_: Exception) { demand = null }
    try { nearby = Store.api.cityNearby(code).nearby } catch (_: Exception) { nearby = emptyList() }
  }
  Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(12.dp),
    color = MaterialTheme.colorScheme.surfaceVariant,
  ) {
    Column(
      modifier = Modifier.padding(14.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Text(CitySession.name + " 暂无房源", fontWeight = FontWeight.Bold, fontSize = 16.sp)
      Text(
        "业主挂牌免费 · 产权验真。本城开城后房源会出现在这里。",
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
      )
      // A count of 0 still shows a line, the no-subscribers text, rather than hiding it.
      demand?.let { n ->
        Text(
          if (n > 0) "已有 $n 人想在本城找房" else "本城暂无人订阅开城提醒",
          fontSize = 12.sp,
        )
      }
      // The subscribe button appears only when both a token and a phone are present. The
      // Store.phone!! in the request relies on this check.
      if (Store.token != null && Store.phone != null) {
        Button(
          onClick = {
            busy = true; note = null
            scope.launch {
              try {
                val r = Store.api.cityNotify(Store.bearer(), CityNotifyBody(code, Store.phone!!))
                // A non-null error shows a generic failure message. On success, the count returned
                // by the server replaces demand, so the demand line updates without another fetch.
                if (r.error != null) note = "订阅失败" else {
                  demand = r.count
                  note = "已订阅 · 开城第一时间通知 " + Store.phone
                }
              } catch (e: Exception) { note = e.message ?: "网络异常" }
              finally { busy = false }
            }
          },
          enabled = !busy,
        ) { Text(if (busy) "订阅中…" else "订阅开城提醒") }
      } else {
        Text(
          "登录后可订阅开城提醒（「我的」页手机号验证码）。",
          color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
        )
      }
      // Note holds the success text, the failure text, or the exception message, with a fallback
      // when that message is null.
      note?.let { Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp) }
      if (nearby.isNotEmpty()) {
        Text(
          "去已开城市看看", fontSize = 12.sp,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Each entry switches the session to that city. When the card recomposes with the new
        // code, the effect keyed on it fetches that city's data.
        nearby.forEach { nc ->
          TextButton(onClick = { CitySession.set(nc.code, nc.name) }) {
            // The listing count is appended only when positive. For example, n = 12 gives the name
            // followed by " · 12 套", and n = 0 gives the name alone.
            Text(nc.name + if (nc.n > 0) " · " + nc.n + " 套" else "")
          }
        }
      }
    }
  }
}
