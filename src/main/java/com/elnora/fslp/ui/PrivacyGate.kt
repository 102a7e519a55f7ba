/*
 * Shows a first-run privacy consent screen that loads the policy text and version through
 * Store.buyerApi, or shows the built-in summary if that request fails or returns a blank policy.
 * The policy state doubles as a loading flag: while it is null the text area shows a placeholder
 * and the agree button stays disabled. Agreeing reports consent with the current version in a
 * coroutine and then hands that version to onAgree. Refusing first opens a confirmation dialog,
 * and only its confirm button calls onRefuse.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnora.fslp.data.PrivacyConsentBody
import com.elnora.fslp.data.Store

import kotlinx.coroutines.launch

/** 内置兜底（后端拉取失败或返回为空时展示）。*/
private val BUILTIN_POLICY = """
《业主直聊隐私政策》

连不上服务器时展示的内置摘要：我们收集手机号（登录身份）、真实姓名与证件号、
收款银行账户、房源信息（您主动发布）、交易记录（约看/意向金/合同，依法留存）；
仅用于本平台交易撮合与结算，对向方只见脱敏证件与卡号尾号；不用于第三方营销；
您可随时在「我的 → 注销账号」删除个人信息；完整政策见服务器在线版本。
""".trimIndent()

@Composable
fun PrivacyGate(
    onAgree: (version: String) -> Unit,
    onRefuse: () -> Unit,
) {
    // Null means the fetch has not finished; the success path and the catch path both assign a
    // non-null value, so the screen always leaves the loading state once the effect completes.
    var policy by remember { mutableStateOf<String?>(null) }
    // Kept as "v1.0" when the response has no version or the request throws; whatever is held here
    // is both reported in the consent body and passed to onAgree.
    var version by remember { mutableStateOf("v1.0") }
    var confirmRefuse by remember { mutableStateOf(false) }
    // Set on the first tap and never cleared, so the button disables itself and a second consent
    // request cannot start.
    var agreed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // 拉取在线隐私政策（失败 / 空 → 兜底内置文案）
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the fetch runs once while this composable stays in composition rather
        // than on every recomposition.
        try {
            val resp = Store.buyerApi.privacyPolicy()
            // A null policy, "" or whitespace-only text such as "  " all fail takeIf and fall back
            // to BUILTIN_POLICY.
            policy = resp.policy?.takeIf { it.isNotBlank() } ?: BUILTIN_POLICY
            version = resp.version ?: "v1.0"
        } catch (e: Exception) {
            policy = BUILTIN_POLICY
        }
    }

    Surface(modifier = Modifier, color = MaterialTheme.colorScheme.surface) {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("欢迎使用业主直聊", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(
                "使用前请阅读并同意《隐私政策》",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // 政策正文（高度限制在 200–320dp）
            Surface(
                modifier = Modifier.fillMaxWidth().heightIn(200.dp, 320.dp),
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                PolicyContent(policy)
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = { confirmRefuse = true },
                    modifier = Modifier.weight(1f)
                ) { RefuseButtonLabel() }
                // Enabled only after a policy exists and before the first tap.
                Button(
                    onClick = {
                        // 标记已同意，在协程中上报同意记录（失败不阻塞），再回调当前政策版本
                        agreed = true
                        scope.launch {
                            // A failed upload is swallowed, and a null phone is sent as an empty
                            // string. onAgree runs only after the request returns or fails, so the
                            // user stays on this screen for the length of the call.
                            try { Store.buyerApi.privacyConsent(PrivacyConsentBody(version, Store.phone ?: "")) }
                            catch (_: Exception) { }
                            onAgree(version)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = policy != null && !agreed
                ) { AgreeButtonContent(agreed) }
            }
        }
    }

    // 不同意 → 二次确认
    if (confirmRefuse) {
        // Tapping outside the dialog or choosing cancel only clears confirmRefuse. The confirm
        // button calls onRefuse without clearing it, so the dialog stays up until the caller
        // removes the gate.
        AlertDialog(
            onDismissRequest = { confirmRefuse = false },
            confirmButton = { TextButton(onClick = onRefuse) { ConfirmRefuseLabel() } },
            dismissButton = {
                TextButton(onClick = { confirmRefuse = false }) { CancelLabel() }
            },
            title = { AlertTitle() },
            text = { AlertText() }
        )
    }
}

/** 政策正文：加载中占位，否则可滚动全文。 */
@Composable
private fun PolicyContent(policy: String?) {
    // Returns early with the placeholder, so no scroll state is created until the text arrives.
    if (policy == null) { Loading(); return }
    // The scroll modifier comes before the padding, so the padding scrolls with the text inside
    // the surrounding Surface, which is limited to 320dp in height.
    Text(
        policy,
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(14.dp),
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )
}

@Composable
private fun AgreeButtonContent(agreed: Boolean) {
    // Once agreed is true, the label stays on the progress text because nothing here resets it.
    Text(if (agreed) "进入中…" else "同意并继续")
}

@Composable
private fun RefuseButtonLabel() {
    Text("不同意")
}

@Composable
private fun ConfirmRefuseLabel() {
    Text("不同意并退出")
}

@Composable
private fun CancelLabel() {
    Text("再想想")
}

@Composable
private fun AlertTitle() {
    Text("确认不同意？")
}

@Composable
private fun AlertText() {
    Text("不同意《隐私政策》将无法使用业主直聊，应用将退出。")
}
