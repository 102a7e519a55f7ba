/*
 * Holds four Text labels as RowScope composable lambdas for Material3 button content slots, reused
 * as the same instances.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object OwnerManageLabels {

    internal val price: @Composable RowScope.() -> Unit = @Composable {
        Text("改价", fontSize = 12.sp)
    }

    internal val bump: @Composable RowScope.() -> Unit = @Composable {
        Text("刷新曝光", fontSize = 12.sp)
    }

    /**
     * Unlike price and bump, no fontSize is set here or in cancel, so the size comes from the
     * surrounding text style.
     */
    internal val confirm: @Composable RowScope.() -> Unit = @Composable {
        Text("确认")
    }

    internal val cancel: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }
}
