/*
 * Renders the "me" tab: without a token in Store it shows a phone-and-code login form, and with
 * one it loads the profile through Store.api.me and lists the profile, today's actions,
 * notifications, tours, other account sections, logout and account deletion, with a collapsible
 * server-address editor at the bottom. Control runs through a refresh counter: login, manual
 * refresh, tour cancellation and logout each increment it, which restarts the keyed load effect,
 * and a 401 from that load clears the session. Child composables are handed MutableState holders
 * such as refreshKey, errState and dataState rather than values, so they can write back into this
 * screen's state. TourRow and LoginForm keep their own busy and error state and pass those holders
 * to suspend helpers launched in their own coroutine scopes.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnora.fslp.data.MeResp
import com.elnora.fslp.data.MeTour
import com.elnora.fslp.data.SiteInfo
import com.elnora.fslp.data.Store
import com.elnora.fslp.data.TodayItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import retrofit2.HttpException

/** “我的”：未登录显示手机号验证码登录；已登录展示个人信息、今日动作与我的预约。 */
@Composable
fun MeScreen(
    modifier: Modifier,
    onOpenDetail: (String, String) -> Unit,
    onTodayOpen: (Long) -> Unit = {},
) {
    // Null means not yet loaded or just cleared, and the list then shows the loading line. The
    // holder is kept next to the delegate because the delete dialog takes it and writes to it.
    val dataState = remember { mutableStateOf<MeResp?>(null) }
    var data by dataState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    // The counter's value is never read for meaning; each increment only changes the load effect's
    // key so the load runs again.
    val refreshKey = remember { mutableStateOf(0) }
    var refresh by refreshKey
    val siteState = remember { mutableStateOf<SiteInfo?>(null) }
    var site by siteState
    var confirmLogout by remember { mutableStateOf(false) }
    var logoutBusy by remember { mutableStateOf(false) }
    // Kept as a holder so the site footer can read and toggle the same flag as the button above
    // it.
    val showServerState = remember { mutableStateOf(false) }
    var showServer by showServerState
    // Plain holders rather than delegates, because the delete button and dialog take them as
    // parameters.
    val confirmDelete = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        // Loaded once when the screen enters composition. Any failure is swallowed and leaves site
        // null, so the footer shows no filing lines.
        try { site = Store.api.siteInfo() } catch (_: Exception) { }
    }

    // token 或 refresh 变化时重新加载
    val token = Store.token
    // Keyed on the token read during composition and on the refresh counter, so a change in either
    // cancels the running load and starts a new one.
    LaunchedEffect(token, refresh) {
        // Re-reads Store.token instead of trusting the key; with no token nothing is fetched and
        // the login form is shown.
        if (Store.token == null) return@LaunchedEffect
        try {
            // A missing phone is sent as an empty string rather than skipping the call.
            data = Store.api.me(Store.bearer(), Store.phone ?: "")
            err = null
        } catch (e: CancellationException) {
            // Rethrown so that cancellation from a restarted or departing effect is not shown to
            // the user as a load error.
            throw e
        } catch (e: HttpException) {
            // 401：token 已失效 → 清 token 回未登录态，让用户重新登录
            // (refresh++ recomposes, so the login form shows even when data and err were null)
            if (e.code() == 401) { Store.logout(); data = null; err = null; refresh++ }
            else err = e.message()
        } catch (e: Exception) { err = e.message ?: "加载失败" }
    }

    LazyColumn(
        modifier = modifier.imePadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("我的", fontWeight = FontWeight.Bold, fontSize = 20.sp) }
        if (Store.token == null) {
            // onLogin only increments refresh; the profile load happens in the keyed effect above.
            item { LoginForm(onLogin = { refresh++ }) }
        } else {
            // err is set without clearing data, so after a failed reload the error box appears
            // above the previously loaded profile.
            err?.let { item { ErrorBox(it) } }
            // 顶部：手机号 + 刷新
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${Store.phone}",
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 14.sp,
                    )
                    // Clears data first so the loading line replaces the old profile while the new
                    // request runs.
                    TextButton(onClick = { data = null; refresh++ }) { Text("刷新", fontSize = 12.sp) }
                }
            }
            // Copied to a local val because a delegated var cannot be smart-cast to non-null.
            val d = data
            if (d == null) {
                item {
                    Text("加载中…", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                // `this` is the LazyItemScope of the item, passed to whatever ProfileItemContent
                // returns.
                item { ProfileItemContent(d, refreshKey)(this) }
                item { TodaySection(onTodayOpen) }
                item { NotifySection() }
                item { SectionTitle("我的预约") }
                item { ToursTitleItemContent(d)(this) }
                if (d.tours.isEmpty()) {
                    item {
                        Text("暂无预约", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                } else {
                    // Keyed by tour id so each row keeps its remembered busy and error state when
                    // the list reloads or reorders; a row's change callback increments refresh to
                    // reload the tours.
                    items(d.tours, key = { it.id }) { t -> TourRow(t) { refresh++ } }
                }

                item { MeScreenIntentsItem(onOpenDetail, onTodayOpen, refreshKey) }
                item { MeScreenContractItem(onOpenDetail, onTodayOpen) }
                item { MeScreenFavoritesItem(onOpenDetail) }
                item { MeScreenOwnerToursItem(d) }
                item { MeScreenManageListingsItem(onOpenDetail) }
            }
        }
        if (showServer) item { ServerSetting() }
        // Drawn at the bottom, beside the button that opens it, so the dialog's item is composed
        // whenever the button is on screen.
        if (Store.token != null) item {
            OutlinedButton(onClick = { confirmLogout = true }) { Text("退出登录") }
            Text(
                "退出后回到未登录状态，需重新用手机号登录；挂牌/信封不会丢失（绑在手机号上）。",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The dialog lives inside the same list item as its button, so it only exists while a
            // token is present.
            if (confirmLogout) AlertDialog(
                onDismissRequest = { if (!logoutBusy) confirmLogout = false },
                title = { Text("退出登录") },
                text = { Text("退出当前账号？${Store.phone ?: ""}") },
                confirmButton = {
                    TextButton(
                        enabled = !logoutBusy,
                        onClick = {
                            logoutBusy = true
                            scope.launch {
                                // Bearer and phone are read before Store.logout() is called, so
                                // the server request uses the current session's values.
                                val t = Store.bearer()
                                val p = Store.phone ?: ""
                                // 后端注销失败不阻塞本地清理
                                try { Store.api.logout(t, p) } catch (_: Exception) { }
                                // Local cleanup runs after the server attempt whether it succeeded
                                // or threw.
                                Store.logout()
                                logoutBusy = false
                                confirmLogout = false
                                data = null
                                err = null
                                // With the token now gone, the restarted load effect returns at
                                // once and the list shows the login form.
                                refresh++
                            }
                        },
                    ) { Text("确定", color = MaterialTheme.colorScheme.error) }
                },
                dismissButton = { TextButton(enabled = !logoutBusy, onClick = { confirmLogout = false }) { Text("取消") } },
            )
        }
        if (Store.token != null) item {
            // The delete dialog receives the screen's error, data and refresh holders rather than
            // callbacks.
            MeScreenDeleteButtonItem(confirmDelete)
            if (confirmDelete.value) MeScreenDeleteDialogItem(deleting, confirmDelete, scope, errState, dataState, refreshKey)
        }
        // 服务器地址放底部（默认隐藏，点一下展开）
        item {
            // Toggles the ServerSetting item, which is inserted above the logout controls when
            // open.
            TextButton(onClick = { showServer = !showServer }) {
                Text(
                    if (showServer) "收起服务器地址" else "服务器地址（${Store.baseUrl}）",
                    fontSize = 12.sp,
                )
            }
            // The footer gets the site and server-flag holders, so it sees site info once the
            // first effect fills it in.
            with(MeScreenSiteFooter(siteState, showServerState)) { invoke() }
        }
    }
}

/**
 * Draws one tour card: community name or, if null, the listing id, a status tag, a detail line,
 * and a cancel button only for scheduled tours.
 */
@Composable
internal fun TourRow(t: MeTour, onChanged: () -> Unit) {
    // Holders are kept besides the delegates because CancelTourAction takes them to report its
    // result.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    val scope = rememberCoroutineScope()
    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t.community ?: t.listing_id, Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Known statuses map to fixed labels; any other status string is shown as it came.
                val tag = when (t.status) { "scheduled" -> "已预约"; "done" -> "已看房"; "cancelled" -> "已取消"; else -> t.status }
                Text(tag, fontSize = 11.sp, color = MaterialTheme.colorScheme.primary)
            }
            // Sale price wins over rent; with price null and rent 3000, district "A" and slot
            // "10:00" the line reads "A · 10:00 · 3000 元/月", and if both are null the price part
            // is dropped.
            val price = t.price?.let { Fmt.wan(it) } ?: t.rent?.let { "${it} 元/月" }
            Text(
                listOfNotNull(t.district, t.slot, price).joinToString(" · "),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            err?.let { ErrorBox(it) }
            if (t.status == "scheduled") {
                // Disabled while busy so repeated taps cannot launch several cancellations of the
                // same tour.
                OutlinedButton(
                    enabled = !busy,
                    onClick = {
                        busy = true; err = null
                        scope.launch { CancelTourAction(t, onChanged, errState, busyState)() }
                    },
                ) { Text("取消预约") }
            }
        }
    }
}

/**
 * Phone-and-code login form; sending a code and verifying it run as suspend helpers that receive
 * this form's state holders.
 */
@Composable
internal fun LoginForm(onLogin: () -> Unit) {
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val demoCodeState = remember { mutableStateOf<String?>(null) }
    val demoCode by demoCodeState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val scope = rememberCoroutineScope()

    Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("手机号验证码登录", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(
                "手机号即身份：挂牌、约看、资金都绑在这一个号上。",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                "没有账号？无需注册——输入手机号收验证码，登录即注册；本系统不设密码，也就无需取回密码，换手机验证码即可登录。",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it.filter(Char::isDigit).take(11) },
                label = { Text("手机号") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    label = { Text("验证码") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                )
                // Sending requires a full 11-digit phone and no request in flight.
                Button(
                    enabled = phone.length == 11 && !busy,
                    onClick = {
                        busy = true; err = null
                        // 后端回了演示验证码时自动填入，用户可直接覆盖
                        scope.launch { sendLoginCode(phoneState, errState, codeState, demoCodeState, busyState) }
                    },
                ) { Text(if (busy) "…" else if (demoCode != null) "重新发送" else "发送验证码") }
            }
            demoCode?.let {
                // A value of exactly six digits is shown as an auto-filled demo code; anything
                // else the server returned is shown as a plain message.
                val txt = if (it.length == 6 && it.all(Char::isDigit)) "演示验证码已填入：$it（10 分钟内有效）" else it
                MsgCard(txt)
            }
            err?.let { ErrorBox(it) }
            // 手机号 11 位且已填验证码才可点登录
            val canLogin = phone.length == 11 && code.isNotBlank()
            // Login needs an 11-digit phone and a non-blank code; the code field only ever holds
            // digits.
            Button(
                enabled = canLogin,
                onClick = {
                    busy = true; err = null
                    // onLogin bumps the parent's refresh counter, which restarts the profile load.
                    scope.launch { verifyLoginCode(onLogin, phoneState, codeState, errState, busyState) }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("登录") }
        }
    }
}

/**
 * Edits Store.baseUrl: the field starts from the current value and nothing is written until the
 * save button is pressed.
 */
@Composable
private fun ServerSetting() {
    var url by remember { mutableStateOf(Store.baseUrl) }
    var saved by remember { mutableStateOf(false) }
    Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("服务器地址", fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Text(
                "正式版默认 ${Store.DEFAULT_BASE} ；联调可改成局域网（如 http://192.168.0.5:8898/）",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(value = url, onValueChange = { url = it }, label = { Text("baseUrl") }, singleLine = true, modifier = Modifier.weight(1f))
                // The typed text is assigned as is; this composable does no URL validation.
                Button(onClick = { Store.baseUrl = url; saved = true }) { Text("保存") }
            }
            // Once set, the saved note stays visible for as long as this composable remains in
            // composition, even if the field is edited again.
            if (saved) Text("已保存，返回首页即生效", fontSize = 11.sp, color = MaterialTheme.colorScheme.primary)
        }
    }
}

// “今日动作”区块：拉取 buyer/today，仅展示今日有待办的条目（today 非空）。
// 卡片点击回调 onTodayOpen(intent_id)。
@Composable
internal fun TodaySection(onTodayOpen: (Long) -> Unit) {
    // Starts empty, so the section draws nothing until a load succeeds.
    var items by remember { mutableStateOf<List<TodayItem>>(emptyList()) }
    val token = Store.token
    // Keyed on the token only; the parent's refresh counter does not restart it, but the section
    // leaves composition whenever the profile is cleared and reloads when it comes back.
    LaunchedEffect(token) {
        if (Store.token == null || Store.phone == null) return@LaunchedEffect
        try {
            items = Store.buyerApi.today(Store.bearer(), Store.phone ?: "").items
        } catch (_: Exception) { /* 失败静默，不影响“我的”其它内容 */ }
    }
    // Returns before drawing the title, so an empty or failed load leaves no trace on the screen.
    if (items.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("今日动作")
        items.forEach { t ->
            val a = t.today ?: return@forEach
            // 标签只在有内容时拼入；空串不放
            val tags = buildList {
                // Tags are added in a fixed order: portrait prompt, cash text, deadline label,
                // then the items-to-bring count.
                if (a.need_portrait) add("先填画像")
                a.cash?.text?.takeIf { it.isNotBlank() }?.let { add(it) }
                a.deadline?.label?.takeIf { it.isNotBlank() }?.let { add(it) }
                // Counts only, for example three items to bring give "带 3 样".
                if (a.bring.isNotEmpty()) add("带 ${a.bring.size} 样")
            }
            // The whole card is clickable and passes the entry's intent_id to the caller.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.secondaryContainer,
                onClick = { onTodayOpen(t.intent_id) },
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(t.community, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text(a.title, fontSize = 13.sp)
                    if (tags.isNotEmpty())
                        Text(tags.joinToString(" · "), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
