/*
 * Shows an update dialog when the server reports a build newer than the running one. A one-time
 * effect asks Store.api for the latest release and fills the remembered info state only when the
 * release's version code exceeds BuildConfig.VERSION_CODE and it has a download URL. Any exception
 * leaves info null. While info is null nothing is composed, and every way out of the dialog clears
 * info.
 */
package com.elnora.fslp.update

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.elnora.fslp.BuildConfig
import com.elnora.fslp.data.Store
import com.elnora.fslp.ui.Fmt

/** 检查更新：服务端版本号高于本机时弹窗，可下载或关闭；拉取失败或已是最新则不显示。 */
@Composable
fun UpdateGate() {
    var info by remember { mutableStateOf<UpdateInfo?>(null) }
    val ctx = LocalContext.current
    // Keyed on Unit, so the check runs once per entry into composition and not on each
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            val r = Store.api.appLatest()
            // version_code is a String; a missing or non-numeric one counts as not newer.
            val code = r.version_code?.trim()?.toIntOrNull() ?: 0
            if (code > BuildConfig.VERSION_CODE && !r.apk_url.isNullOrBlank()) {
                info = UpdateInfo(r.version_name ?: "", r.note ?: "", r.apk_url)
            }
        } catch (_: Exception) { /* 检查失败静默 */ }
    }
    // Returning early composes nothing, so setting info back to null is what removes the dialog.
    val u = info ?: return
    AlertDialog(
        onDismissRequest = { info = null },
        title = { Text("发现新版本 " + u.versionName) },
        text = { Text(u.note.ifBlank { "建议更新到最新版本。" }) },
        confirmButton = {
            TextButton(onClick = {
                info = null
                // A relative apk_url is resolved against the server address.
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Fmt.img(u.apkUrl))))
            }) { Text("下载更新") }
        },
        dismissButton = { TextButton(onClick = { info = null }) { Text("稍后") } },
    )
}
