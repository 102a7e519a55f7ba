/*
 * Holds three fixed Text labels as RowScope composable lambdas, the content-slot type Material3
 * buttons take, each at 12 sp.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object MediaLabels {

    /**
     * Being object fields, these lambdas are built once and reused.
     */
    internal val photo: @Composable RowScope.() -> Unit = @Composable {
        Text("传实拍图", fontSize = 12.sp)
    }

    internal val env: @Composable RowScope.() -> Unit = @Composable {
        Text("传环境图", fontSize = 12.sp)
    }

    internal val cameraScan: @Composable RowScope.() -> Unit = @Composable {
        Text("相机精细扫", fontSize = 12.sp)
    }
}
