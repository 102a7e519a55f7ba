/*
 * Shows the confirmation dialog for deleting account data and starts the deletion in a coroutine
 * on the given scope. The deleting flag drives the dialog: it disables both buttons, blocks
 * dismissal and is handed to DeleteButtonLabel. confirmAccountDeletion receives err, meData,
 * deleting, confirmDelete and refreshKey to report the outcome.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elnora.fslp.data.MeResp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.MeScreenDeleteDialogItem(deleting: MutableState<Boolean>, confirmDelete: MutableState<Boolean>, scope: CoroutineScope, err: MutableState<String?>, meData: MutableState<MeResp?>, refreshKey: MutableState<Int>) {
    // Nothing here resets deleting or confirmDelete after a deletion starts; that is left to
    // confirmAccountDeletion. Setting deleting before launch disables the buttons on the next
    // recomposition without waiting for the coroutine to run.
    AlertDialog(
        onDismissRequest = {
            // The dialog stays open while a deletion is running
            if (!deleting.value) confirmDelete.value = false
        },
        title = { Text("Delete account data?") },
        text = { Text("This will delete profile, messages, committees, facilities, and group buys.") },
        confirmButton = {
            TextButton(
                onClick = {
                    deleting.value = true
                    scope.launch { confirmAccountDeletion(err, meData, deleting, confirmDelete, refreshKey) }
                },
                enabled = !deleting.value
            ) { DeleteButtonLabel(deleting) }
        },
        dismissButton = { TextButton(onClick = { confirmDelete.value = false }, enabled = !deleting.value) { Text("Cancel") } }
    )
}
