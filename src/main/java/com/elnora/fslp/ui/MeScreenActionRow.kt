/*
 * Renders two equal-width buttons as one lazy-list row: one bumps the shared refresh counter, the
 * other logs out through Store, clears the cached profile, then bumps the counter.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elnora.fslp.data.MeResp
import com.elnora.fslp.data.Store

internal class MeScreenActionRow(private val refreshKey: MutableState<Int>, private val meData: MutableState<MeResp?>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The counter's new value is this button's only signal; it changes no other state.
            Button(onClick = { refreshKey.value++ }, modifier = Modifier.weight(1f)) { Text("刷新") }
            // meData is nulled before the counter bump, so the profile is already empty when the
            // counter changes.
            Button(onClick = { Store.logout(); meData.value = null; refreshKey.value++ }, modifier = Modifier.weight(1f)) { Text("退出登录") }
        }
    }
}
