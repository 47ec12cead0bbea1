/*
 * Collects database entries from every .mapf file in filesDir by opening each file as a read-only
 * SQLite database and reading source and name from its dbs table. The work runs on the IO
 * dispatcher. If a file fails to open or query, it is logged and skipped, and the entries from the
 * other files are still returned.
 */
package org.tornevio.map.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.FileFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "ProjectFileScanner"

object ProjectFileScanner {

    /**
     * Escanea los ficheros del catálogo MAP (*.mapf) en filesDir y lee sus entradas de la tabla dbs.
     * Los ficheros que no se pueden leer se omiten.
     */
    suspend fun scan(
        context: Context,
    ): List<ProjectDbEntry> = withContext(Dispatchers.IO) {
        // listFiles can return null, and that case is treated as no files.
        val mapfFiles = (context.filesDir.listFiles(FileFilter { it.name.endsWith(".mapf") }) ?: emptyArray()).toList()
        if (mapfFiles.isEmpty()) return@withContext emptyList()

        val entries: MutableList<ProjectDbEntry> = mutableListOf()
        for (file in mapfFiles) {
            try {
                val db = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
                // use closes the database and the cursor even when the query throws.
                db.use {
                    it.rawQuery("SELECT source, name FROM dbs", null).use { cursor ->
                        while (cursor.moveToNext()) {
                            // Rows with a null, empty or all-whitespace source are dropped, and
                            // the source is trimmed.
                            val source = cursor.getString(0)?.trim() ?: continue
                            if (source.isEmpty()) continue
                            // A null or blank name falls back to the source. For example, name "
                            // " with source "a.db" gives displayName "a.db".
                            val name   = cursor.getString(1)?.takeIf { it.isNotBlank() } ?: source

                            entries += ProjectDbEntry(
                                fileName = source,
                                displayName = name,
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Skipping ${file.name}: ${e.message}")
            }
        }
        entries
    }
}
