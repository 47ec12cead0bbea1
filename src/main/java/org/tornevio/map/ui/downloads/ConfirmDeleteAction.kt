/*
 * Builds the handler for the delete confirmation. It hides the dialog, deletes the package file
 * from app-private storage (an exception counts as failure), and either shows an error string or
 * updates the view model and leaves the screen.
 */
package org.tornevio.map.ui.downloads

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import java.io.File
import kotlinx.coroutines.launch
import org.tornevio.map.R
import org.tornevio.map.model.MapPackage

// Deletes the package file after the user confirmed and leaves the screen on success
fun ConfirmDeleteAction(
    context: Context,
    mapPackage: MapPackage,
    model: DownloadViewModel,
    controller: NavHostController,
    showDeleteDialog: MutableState<Boolean>,
    downloadError: MutableState<String?>
): () -> Unit = {
    showDeleteDialog.value = false
    val fileName = mapPackage.fileName
    var deleted = false
    try {
        val file = File(context.filesDir, fileName)
        deleted = file.delete()
    } catch (e: Exception) {
    }
    if (deleted) {
        model._localFileNames.remove(fileName)
        // The projects are recomputed after the name is removed, so their installed state reflects
        // the deletion before the coroutine and the back navigation run.
        val installed = model.applyInstalledState(model._projects.value)
        model._projects.value = installed
        model.viewModelScope.launch {
            OnPackageDeletedAction(model, installed)()
        }
        controller.popBackStack()
    } else {
        downloadError.value = context.getString(R.string.error_failed_delete_file)
    }
}
