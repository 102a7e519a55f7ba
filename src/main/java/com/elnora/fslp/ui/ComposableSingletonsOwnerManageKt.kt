package com.elnora.fslp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object `ComposableSingletons$OwnerManageKt` {

    internal val `lambda$_1443075214`: @Composable RowScope.() -> Unit = @Composable {
        Text("改价", fontSize = 12.sp)
    }

    internal val `lambda$_111020082`: @Composable RowScope.() -> Unit = @Composable {
        Text("刷新曝光", fontSize = 12.sp)
    }

    /**
     * Confirm and cancel keep the default Text size, unlike the 12.sp action labels above.
     */
    internal val `lambda$_2111777062`: @Composable RowScope.() -> Unit = @Composable {
        Text("确认")
    }

    internal val `lambda$450317867`: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }
}
