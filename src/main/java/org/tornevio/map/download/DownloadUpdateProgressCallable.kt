/*
 * Writes one row's progress fields (bytes, size, status and timestamp) inside a transaction, using
 * the DAO's pooled update statement.
 */
package org.tornevio.map.download

import androidx.sqlite.db.SupportSQLiteStatement
import java.util.concurrent.Callable

class DownloadUpdateProgressCallable(
    private val dao: DownloadDao_Impl,
    private val downloadedBytes: Long,
    private val totalBytes: Long?,
    private val status: DownloadStatus, private val updatedAt: Long,
    private val packageId: String) : Callable<Unit> {
    public override fun call() {
        val _stmt: SupportSQLiteStatement = dao.__preparedStmtOfUpdateProgress.acquire()
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, downloadedBytes)
        _argIndex = 2
        // An unknown total size is bound as SQL NULL.
        val _tmpTotalBytes: Long? = totalBytes
        if (_tmpTotalBytes == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindLong(_argIndex, _tmpTotalBytes)
        }
        _argIndex = 3
        _stmt.bindString(_argIndex, dao.__DownloadStatus_enumToString(status))
        _argIndex = 4
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 5
        // packageId is bound last because it fills the WHERE placeholder; if no row matches, the
        // update changes nothing.
        _stmt.bindString(_argIndex, packageId)
        try {
            dao.__db.beginTransaction()
            try {
                _stmt.executeUpdateDelete()
                dao.__db.setTransactionSuccessful()
            } finally {
                dao.__db.endTransaction()
            }
        } finally {
            // Returning the statement to the pool in the outer finally keeps it reusable after a
            // failed update.
            dao.__preparedStmtOfUpdateProgress.release(_stmt)
        }
    }
}
