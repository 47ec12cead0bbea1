/*
 * Runs the download table's reads and writes. Each suspend method packs its arguments into a
 * Callable and passes it, with the database, to CoroutineDbExecutor. The Callables then use the
 * shared statements, the upsertion adapter and the status converters held here.
 */
package org.tornevio.map.download

import android.os.CancellationSignal
import androidx.room.EntityUpsertionAdapter
import androidx.room.RoomSQLiteQuery
import org.tornevio.map.docs.CoroutineDbExecutor

class DownloadDao_Impl(
  __db: DownloadDatabase_Impl,
) {
  val __db: DownloadDatabase_Impl

  val __preparedStmtOfUpdateProgress: DownloadSharedStatement

  val __preparedStmtOfPauseUnfinished: DownloadSharedStatement

  val __preparedStmtOfDelete: DownloadSharedStatement

  val __upsertionAdapterOfDownloadEntity: EntityUpsertionAdapter<DownloadEntity>
  init {
    this.__db = __db
    // Placeholders run downloadedBytes, totalBytes, status, updatedAt, then packageId;
    // DownloadUpdateProgressCallable binds them in exactly that order.
    this.__preparedStmtOfUpdateProgress = DownloadSharedStatement(__db, "\n        UPDATE downloads\n        SET downloadedBytes = ?,\n            totalBytes = ?,\n            status = ?,\n            updatedAt = ?\n        WHERE packageId = ?\n        ")
    // These status literals must equal the strings from __DownloadStatus_enumToString, or
    // unfinished rows would not match.
    this.__preparedStmtOfPauseUnfinished = DownloadSharedStatement(__db, "\n        UPDATE downloads\n        SET status = 'Paused',\n            updatedAt = ?\n        WHERE status IN ('Downloading','Idle')\n        ")
    this.__preparedStmtOfDelete = DownloadSharedStatement(__db, "DELETE FROM downloads WHERE packageId = ?")
    // statement for clearing finished downloads, created but not kept
    DownloadSharedStatement(__db, "DELETE FROM downloads WHERE status IN ('Completed','Failed')")
    // Upsert tries the insert adapter first and falls back to the update adapter when the
    // packageId already exists.
    this.__upsertionAdapterOfDownloadEntity = EntityUpsertionAdapter<DownloadEntity>(DownloadEntityInsertAdapter(this, __db), DownloadEntityUpdateAdapter(this, __db))
  }

  /**
   * Passes a cancellation signal along with the one-argument query; returns null when no row has
   * this packageId.
   */
  suspend fun findById(packageId: String): DownloadEntity? {
    val _sql: String = "SELECT * FROM downloads WHERE packageId = ? LIMIT 1"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    _statement.bindString(1, packageId)
    val _cancellationSignal: CancellationSignal = CancellationSignal()
    return CoroutineDbExecutor.execute(__db, _cancellationSignal, DownloadQueryCallable(this, _statement))
  }

  /**
   * Goes through the upsert path (classId 1), so inserting an existing packageId overwrites that
   * row instead of failing.
   */
  suspend fun insert(download: DownloadEntity) {
    CoroutineDbExecutor.execute(__db, DownloadWriteCallable(this, download, 1))
  }

  suspend fun updateProgress(
    packageId: String,
    downloadedBytes: Long,
    totalBytes: Long?,
    status: DownloadStatus,
    updatedAt: Long,
  ) {
    // The callable's constructor takes packageId last, unlike this method's parameters; a
    // packageId with no row updates nothing.
    return CoroutineDbExecutor.execute(__db, DownloadUpdateProgressCallable(this, downloadedBytes, totalBytes, status, updatedAt, packageId))
  }

  suspend fun delete(packageId: String) {
    CoroutineDbExecutor.execute(__db, DownloadWriteCallable(this, packageId, 0))
  }

  /**
   * Returns the number of rows changed; for example, two Downloading rows, one Idle row and one
   * Completed row give 3.
   */
  suspend fun pauseUnfinished(updatedAt: Long): Int {
    return CoroutineDbExecutor.execute(__db, DownloadPauseUnfinishedCallable(this, updatedAt))
  }

  internal fun __DownloadStatus_enumToString(_value: DownloadStatus): String = when (_value) {
    DownloadStatus.Idle -> "Idle"
    DownloadStatus.Downloading -> "Downloading"
    DownloadStatus.Paused -> "Paused"
    DownloadStatus.Completed -> "Completed"
    DownloadStatus.Failed -> "Failed"
    else -> throw IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value)
  }

  /**
   * Throws on any stored text outside the five names, so a row with an unexpected status makes the
   * reading query fail.
   */
  internal fun __DownloadStatus_stringToEnum(_value: String): DownloadStatus = when (_value) {
    "Idle" -> DownloadStatus.Idle
    "Downloading" -> DownloadStatus.Downloading
    "Paused" -> DownloadStatus.Paused
    "Completed" -> DownloadStatus.Completed
    "Failed" -> DownloadStatus.Failed
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }
}
