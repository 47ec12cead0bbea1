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
    var errorMessage = false
    try {
        val file = File(context.filesDir, fileName)
        val path = file.absolutePath
        // Holds the delete result: true means the file was removed; a thrown exception leaves it
        // false and takes the error branch.
        errorMessage = file.delete()
    } catch (e: Exception) {
    }
    if (errorMessage) {
        val fileName = mapPackage.fileName
        model._localFileNames.remove(fileName)
        // Installed flags are recomputed after the file name is dropped, so the published list no
        // longer marks this package.
        val manifest = model.applyInstalledState(model._projects.value)
        model._projects.value = manifest
        model.viewModelScope.launch {
            OnPackageDeletedAction(model, manifest)()
        }
        controller.popBackStack()
    } else {
        // On failure the screen stays open and shows the message.
        val text = context.getString(R.string.error_failed_delete_file)
        downloadError.value = text
        val fileName = mapPackage.fileName
    }
}
