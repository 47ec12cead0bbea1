/*
 * Supplies the two halves of the DAO's upsert for DownloadEntity: an INSERT of all nine columns,
 * and an UPDATE keyed by packageId. Both bind fields in the same column order and store status as
 * its name through the DAO's converter.
 */
package org.tornevio.map.download

import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.sqlite.db.SupportSQLiteStatement

class DownloadEntityInsertAdapter(private val dao: DownloadDao_Impl,
    db: DownloadDatabase_Impl) : EntityInsertionAdapter<DownloadEntity>(db) {
    /**
     * Indexes 1 to 9 follow the column list in createQuery; reordering either side would write
     * fields into the wrong columns.
     */
    public override fun bind(statement: SupportSQLiteStatement, entity: DownloadEntity) {
        var _argIndex: Int = 1
        statement.bindString(_argIndex, entity.packageId)
        _argIndex = 2
        statement.bindString(_argIndex, entity.url)
        _argIndex = 3
        val _tmpTotalBytes: Long? = entity.totalBytes
        // The size may be unknown, so null is stored as SQL NULL rather than as a number.
        if (_tmpTotalBytes == null) {
            statement.bindNull(_argIndex)
        } else {
            statement.bindLong(_argIndex, _tmpTotalBytes)
        }
        _argIndex = 4
        statement.bindLong(_argIndex, entity.downloadedBytes)
        _argIndex = 5
        statement.bindString(_argIndex, entity.tempFilePath)
        _argIndex = 6
        statement.bindString(_argIndex, entity.fileName)
        _argIndex = 7
        // Status goes in as text, the same strings the DAO's SQL literals compare against.
        statement.bindString(_argIndex, dao.__DownloadStatus_enumToString(entity.status))
        _argIndex = 8
        statement.bindLong(_argIndex, entity.createdAt)
        _argIndex = 9
        statement.bindLong(_argIndex, entity.updatedAt)
    }

    public override fun createQuery(): String =
        "INSERT INTO `downloads` (`packageId`,`url`,`totalBytes`,`downloadedBytes`,`tempFilePath`,`fileName`,`status`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"
}

class DownloadEntityUpdateAdapter(private val dao: DownloadDao_Impl,
    db: DownloadDatabase_Impl) : EntityDeletionOrUpdateAdapter<DownloadEntity>(db) {
    /**
     * Binds the same nine values as the insert adapter, then binds packageId again at index 10 for
     * the WHERE clause.
     */
    public override fun bind(statement: SupportSQLiteStatement, entity: DownloadEntity) {
        var _argIndex: Int = 1
        statement.bindString(_argIndex, entity.packageId)
        _argIndex = 2
        statement.bindString(_argIndex, entity.url)
        _argIndex = 3
        val _tmpTotalBytes: Long? = entity.totalBytes
        if (_tmpTotalBytes == null) {
            statement.bindNull(_argIndex)
        } else {
            statement.bindLong(_argIndex, _tmpTotalBytes)
        }
        _argIndex = 4
        statement.bindLong(_argIndex, entity.downloadedBytes)
        _argIndex = 5
        statement.bindString(_argIndex, entity.tempFilePath)
        _argIndex = 6
        statement.bindString(_argIndex, entity.fileName)
        _argIndex = 7
        statement.bindString(_argIndex, dao.__DownloadStatus_enumToString(entity.status))
        _argIndex = 8
        statement.bindLong(_argIndex, entity.createdAt)
        _argIndex = 9
        statement.bindLong(_argIndex, entity.updatedAt)
        _argIndex = 10
        // Because the match uses the entity's own packageId, the SET of packageId rewrites it to
        // the same value.
        statement.bindString(_argIndex, entity.packageId)
    }

    public override fun createQuery(): String =
        "UPDATE `downloads` SET `packageId` = ?,`url` = ?,`totalBytes` = ?,`downloadedBytes` = ?,`tempFilePath` = ?,`fileName` = ?,`status` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `packageId` = ?"
}
