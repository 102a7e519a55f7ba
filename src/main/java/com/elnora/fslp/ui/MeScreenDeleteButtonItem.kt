/*
 * Shows a full-width text button whose only effect is to set the delete-confirmation flag; it
 * deletes nothing itself.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.MeScreenDeleteButtonItem(confirmDelete: MutableState<Boolean>) {
    // The flag comes in as shared MutableState, so setting it to true recomposes whatever reads it
    // in the owning screen.
    TextButton(
        onClick = { confirmDelete.value = true },
        modifier = Modifier.fillMaxWidth()
    ) { Text("Delete account data") }
}
