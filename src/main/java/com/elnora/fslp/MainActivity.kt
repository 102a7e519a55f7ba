/*
 * Starts the app and shows the main screens only once the user has agreed to the current privacy
 * policy. onCreate sets up Store before composing, and AppRoot reads the stored agreed version
 * from Store and compares it with the version the buyer API returns. Only after that check passes
 * does CitySession boot. Navigation is one state holding a list of Screen values: push appends,
 * pop drops the last entry but keeps the root, and a tab jump replaces the whole list. The last
 * entry picks the screen to render and whether the bottom bar appears.
 */
package com.elnora.fslp

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.elnora.fslp.data.Store
import com.elnora.fslp.ui.CitySession
import com.elnora.fslp.ui.DealFlowScreen
import com.elnora.fslp.ui.DetailScreen
import com.elnora.fslp.ui.FslpTheme
import com.elnora.fslp.ui.ListScreen
import com.elnora.fslp.ui.MeScreen
import com.elnora.fslp.ui.PrivacyGate
import com.elnora.fslp.ui.PublishScreen
import com.elnora.fslp.update.UpdateGate

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent because AppRoot reads Store.privacyAgreedVersion and
        // Store.buyerApi during its first composition.
        Store.init(this)
        setContent { FslpApp() }
    }
}

/** 应用根：主题包裹 AppRoot。 */
@Composable
fun FslpApp() {
    FslpTheme { AppRoot() }
}

@Composable
fun AppRoot() {
    // 隐私门禁：未同意（或政策版本已更新）→ 不渲染主界面。以隐私政策接口的版本号比对
    // Store.privacyAgreedVersion；该接口拉取失败则维持已签收状态。
    var privacyDone by remember { mutableStateOf(Store.privacyAgreedVersion != null) }
    // Keyed on privacyDone, so agreeing in the gate (false to true) restarts this effect, which
    // then checks the version and boots the city session.
    LaunchedEffect(privacyDone) {
        if (!privacyDone) return@LaunchedEffect
        try {
            // A missing server version counts as "v1.0", so a user who stored "v1.0" passes, while
            // one who stored anything else is sent back to the gate.
            val liveVer = Store.buyerApi.privacyPolicy().version ?: "v1.0"
            if (Store.privacyAgreedVersion != liveVer) { privacyDone = false; return@LaunchedEffect } // 政策已更新 → 重新签收
        } catch (e: Exception) {
            // 后端不可达：维持已签收状态
        }
        // Reached only when the versions match or the request threw, and never while the gate is
        // showing.
        CitySession.boot()
    }
    if (!privacyDone) {
        // If the context is not an Activity, act is null and refusing does nothing.
        val act = LocalContext.current as? Activity
        // The agreed version is stored before privacyDone flips, so the effect that reruns
        // compares against the value just saved.
        PrivacyGate(onAgree = { v -> Store.privacyAgreedVersion = v; privacyDone = true }, onRefuse = { act?.finish() })
        return
    }

    // 简单栈导航：push/pop 自管 + BackHandler
    val stack = remember { mutableStateOf(listOf<Screen>(Screen.List("sale"))) }

    // 应用更新检查
    UpdateGate()

    fun push(s: Screen) { stack.value = stack.value + s }
    // The root entry is never removed: [List, Detail] becomes [List], and [List] stays as it is.
    fun pop() { if (stack.value.size > 1) stack.value = stack.value.dropLast(1) }
    // Drops all history, so after a tab jump the stack has one entry, BackHandler is disabled and
    // back goes to the system.
    fun jumpToTab(s: Screen) { stack.value = listOf(s) }

    val cur = stack.value.last()

    // 栈深 > 1 时系统返回键出栈；否则交给系统处理。
    BackHandler(enabled = stack.value.size > 1) { pop() }

    // Detail and DealFlow are not tab screens, so pushing one hides the bottom bar until pop or a
    // tab jump returns to a tab.
    val isTabScreen = cur is Screen.List || cur is Screen.Publish || cur is Screen.Me
    // 底部 Tab：文案、图标与选中判定
    val tabs = listOf(
        Tab(Screen.List("sale"), "买房", Icons.Filled.Home){ it is Screen.List && it.line == "sale" },
        Tab(Screen.List("rent"), "租房", Icons.Filled.Apartment){ it is Screen.List && it.line == "rent" },
        Tab(Screen.List("biz"), "商业", Icons.Filled.Storefront){ it is Screen.List && it.line == "biz" },
        Tab(Screen.Publish, "挂牌", Icons.Filled.AddCircle){ it is Screen.Publish },
        Tab(Screen.Me, "我的", Icons.Filled.Person){ it is Screen.Me }
    )

    Scaffold(
        bottomBar = {
            if (isTabScreen) {
                NavigationBar {
                    // Selection uses each tab's predicate, not equality, so a List with a district
                    // or budget still highlights the tab for its line.
                    tabs.forEach { tab ->
                        NavigationBarItem(
                            selected = tab.selected(cur),
                            onClick = { jumpToTab(tab.screen) },
                            icon = { Icon(tab.icon, contentDescription = tab.label) },
                            label = { Text(tab.label) }
                        )
                    }
                }
            }
        }
    ) { padding ->
        val mod = Modifier.padding(padding)
        when (val s = cur) {
            // Keyed on the screen, so each tab starts with its own filters and list.
            is Screen.List -> key(s) { ListScreen(
                modifier = mod,
                line = s.line,
                initialDistrict = s.district,
                bLow = s.budgetLow,
                bHigh = s.budgetHigh,
                null,
                onOpenDetail = { id -> push(Screen.Detail(s.line, id)) }
            ) }
            is Screen.Detail -> DetailScreen(
                modifier = mod,
                line = s.line,
                id = s.id,
                onBack = ::pop
            )
            is Screen.Publish -> PublishScreen(
                modifier = mod,
                onPreviewListings = { jumpToTab(Screen.List("sale")) },
                onViewMyListings = { jumpToTab(Screen.Me) }
            )
            is Screen.Me -> MeScreen(
                modifier = mod,
                onOpenDetail = { line, id -> push(Screen.Detail(line, id)) },
                onTodayOpen = { id -> push(Screen.DealFlow(id)) }
            )
            is Screen.DealFlow -> DealFlowScreen(
                modifier = mod,
                intentId = s.intentId,
                onBack = ::pop
            )
        }
    }
}
