package com.elnora.fslp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Fixed 12.sp button labels. They read no state, so one shared instance serves every composition.
 */
object `ComposableSingletons$MediaKt` {

    internal val `lambda$1916926078`: @Composable RowScope.() -> Unit = @Composable {
        Text("传实拍图", fontSize = 12.sp)
    }

    internal val `lambda$1570743193`: @Composable RowScope.() -> Unit = @Composable {
        Text("传环境图", fontSize = 12.sp)
    }

    internal val `lambda$_16559636`: @Composable RowScope.() -> Unit = @Composable {
        Text("相机精细扫", fontSize = 12.sp)
    }
}
