/*
 * Labels the tour button with toast's message when one is set and with the default text when it is
 * null; reading toast.value makes the label recompose whenever it changes.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.TourButtonLabel(
    toast: MutableState<String?>,
) {
    Text(
        toast.value ?: "约看这套房",
        modifier = Modifier.padding(vertical = 4.dp),
    )
}
