/*
 * Gives Room's shared-statement pooling a fixed SQL string passed in by the DAO.
 */
package org.tornevio.map.download

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

class DownloadSharedStatement(db: RoomDatabase, private val fullSql: String) :
    SharedSQLiteStatement(db) {
    public override fun createQuery(): String = fullSql
}
