/*
 * Moves every Downloading or Idle row to Paused in one transaction, stamps updatedAt, and reports
 * how many rows changed.
 */
package org.tornevio.map.download

import androidx.sqlite.db.SupportSQLiteStatement
import java.util.concurrent.Callable

class DownloadPauseUnfinishedCallable(private val dao: DownloadDao_Impl,
    private val updatedAt: Long) : Callable<Int> {
    public override fun call(): Int {
        val _stmt: SupportSQLiteStatement = dao.__preparedStmtOfPauseUnfinished.acquire()
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, updatedAt)
        try {
            dao.__db.beginTransaction()
            try {
                val _result: Int = _stmt.executeUpdateDelete()
                dao.__db.setTransactionSuccessful()
                return _result
            } finally {
                dao.__db.endTransaction()
            }
        } finally {
            // Released in the outer finally, so the pooled statement goes back even when the
            // update or the transaction throws.
            dao.__preparedStmtOfPauseUnfinished.release(_stmt)
        }
    }
}
