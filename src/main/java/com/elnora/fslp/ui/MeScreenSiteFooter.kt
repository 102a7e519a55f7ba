/*
 * Draws a lazy-list footer of small muted text: a fixed title, whichever filing and licence
 * strings the site info holds, a credit line and the app version. Site is read during composition,
 * so a new SiteInfo value redraws the lines.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnora.fslp.BuildConfig
import com.elnora.fslp.data.SiteInfo

/**
 * Both states belong to the caller; this class only reads site and only writes showServer.
 */
internal class MeScreenSiteFooter(private val site: MutableState<SiteInfo?>, private val showServer: MutableState<Boolean>) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 24.dp)) {
            Text("业主直聊 · site.example", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // A null site lists nothing; otherwise listOfNotNull keeps the four fields in this
            // order and drops nulls, so with only icp and app_icp set, two lines appear.
            site.value?.let { listOfNotNull(it.icp, it.police_icp, it.biz_license, it.app_icp) }?.forEach {
                Text(it, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // A long press toggles the server display; a plain click does nothing.
            Text(
                "示例工作室 出品",
                modifier = Modifier.combinedClickable(onClick = {}, onLongClick = { showServer.value = !showServer.value }),
                fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The version label is drawn at 70% of the usual alpha.
            Text("v${BuildConfig.VERSION_NAME}", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f))
        }
    }
}
