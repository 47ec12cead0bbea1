/*
 * Performs the DAO's delete and insert-or-update writes, each in its own transaction, chosen by
 * classId; both branches return Unit because they share one result type.
 */
package org.tornevio.map.download

import androidx.sqlite.db.SupportSQLiteStatement
import java.util.concurrent.Callable

// classId 0 deletes by package id, any other value upserts the given entity
class DownloadWriteCallable(dao: DownloadDao_Impl, arg: Any,
    private val classId: Int) : Callable<Any?> {
    private val dao: DownloadDao_Impl = dao
    private val arg: Any = arg
    public override fun call(): Any? {
        when (classId) {
            0 -> {
                val _stmt: SupportSQLiteStatement = dao.__preparedStmtOfDelete.acquire()
                var _argIndex: Int = 1
                // arg must be the packageId String here; any other type throws ClassCastException
                // before the transaction starts.
                _stmt.bindString(_argIndex, arg as String)
                try {
                    dao.__db.beginTransaction()
                    try {
                        // Deleting an absent packageId affects no rows and is not an error.
                        _stmt.executeUpdateDelete()
                        dao.__db.setTransactionSuccessful()
                    } finally {
                        dao.__db.endTransaction()
                    }
                } finally {
                    dao.__preparedStmtOfDelete.release(_stmt)
                }
                return Unit
            }
            else -> {
                dao.__db.beginTransaction()
                try {
                    // arg must be a DownloadEntity; the upsert inserts it, or updates the existing
                    // row with the same packageId.
                    dao.__upsertionAdapterOfDownloadEntity.upsert(arg as DownloadEntity)
                    dao.__db.setTransactionSuccessful()
                } finally {
                    dao.__db.endTransaction()
                }
                return Unit
            }
        }
    }
}
