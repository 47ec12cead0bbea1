/*
 * Turns a prepared downloads query into entities. DownloadQueryCallable returns the first row or
 * null, and DownloadListQueryCallable returns every row. Both look up all nine columns by name,
 * read totalBytes as nullable, and map status text back to the enum through the DAO's converter,
 * so both depend on the stored strings matching that converter.
 */
package org.tornevio.map.download

import android.database.Cursor
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import java.util.concurrent.Callable

class DownloadQueryCallable(
  dao: DownloadDao_Impl,
  query: RoomSQLiteQuery,
) : Callable<DownloadEntity?> {
  /**
   * Source of the database the query runs on and of the status converter.
   */
  private val __dao: DownloadDao_Impl

  private val __query: RoomSQLiteQuery

  init {
    this.__dao = dao
    this.__query = query
  }

  /**
   * Meant to run once: the finally block releases the query after reading.
   */
  public override fun call(): DownloadEntity? {
    val _db: RoomDatabase = __dao.__db
    val _cursor: Cursor = _db.query(__query)
    try {
      // Column positions are looked up by name, so the column order of SELECT * does not matter; a
      // missing column throws before any row is read.
      val _cursorIndexOfPackageId: Int = getColumnIndexOrThrow(_cursor, "packageId")
      val _cursorIndexOfUrl: Int = getColumnIndexOrThrow(_cursor, "url")
      val _cursorIndexOfTotalBytes: Int = getColumnIndexOrThrow(_cursor, "totalBytes")
      val _cursorIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_cursor, "downloadedBytes")
      val _cursorIndexOfTempFilePath: Int = getColumnIndexOrThrow(_cursor, "tempFilePath")
      val _cursorIndexOfFileName: Int = getColumnIndexOrThrow(_cursor, "fileName")
      val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_cursor, "status")
      val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "createdAt")
      val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updatedAt")
      val _result: DownloadEntity?
      if (_cursor.moveToFirst()) {
        val _tmpPackageId: String
        _tmpPackageId = _cursor.getString(_cursorIndexOfPackageId)
        val _tmpUrl: String
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl)
        val _tmpTotalBytes: Long?
        if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
          _tmpTotalBytes = null
        } else {
          _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes)
        }
        val _tmpDownloadedBytes: Long
        _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes)
        val _tmpTempFilePath: String
        _tmpTempFilePath = _cursor.getString(_cursorIndexOfTempFilePath)
        val _tmpFileName: String
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName)
        val _tmpStatus: DownloadStatus
        // Throws IllegalArgumentException for status text outside the five known names.
        _tmpStatus = __dao.__DownloadStatus_stringToEnum(_cursor.getString(_cursorIndexOfStatus))
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt)
        // Arguments are positional, in the same order as the table columns read above.
        _result = DownloadEntity(_tmpPackageId,_tmpUrl,_tmpTotalBytes,_tmpDownloadedBytes,_tmpTempFilePath,_tmpFileName,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt)
      } else {
        _result = null
      }
      return _result
    } finally {
      // The cursor is closed and the query released even when mapping throws.
      _cursor.close()
      __query.release()
    }
  }
}

/**
 * Maps each row of the query to a DownloadEntity and returns them in cursor order.
 */
class DownloadListQueryCallable(
  dao: DownloadDao_Impl,
  query: RoomSQLiteQuery,
) : Callable<List<DownloadEntity>> {
  private val __dao: DownloadDao_Impl

  private val __query: RoomSQLiteQuery

  init {
    this.__dao = dao
    this.__query = query
  }

  // the query may be re-run, so it is only released once this callable is collected
  protected fun finalize() {
    __query.release()
  }

  public override fun call(): List<DownloadEntity> {
    val _db: RoomDatabase = __dao.__db
    val _cursor: Cursor = _db.query(__query)
    try {
      val _cursorIndexOfPackageId: Int = getColumnIndexOrThrow(_cursor, "packageId")
      val _cursorIndexOfUrl: Int = getColumnIndexOrThrow(_cursor, "url")
      val _cursorIndexOfTotalBytes: Int = getColumnIndexOrThrow(_cursor, "totalBytes")
      val _cursorIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_cursor, "downloadedBytes")
      val _cursorIndexOfTempFilePath: Int = getColumnIndexOrThrow(_cursor, "tempFilePath")
      val _cursorIndexOfFileName: Int = getColumnIndexOrThrow(_cursor, "fileName")
      val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_cursor, "status")
      val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "createdAt")
      val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updatedAt")
      // Capacity is the cursor's row count, so the list does not have to grow; zero rows give an
      // empty list.
      val _result: MutableList<DownloadEntity> = ArrayList<DownloadEntity>(_cursor.getCount())
      // The cursor starts before the first row, so moveToNext visits every row, including the
      // first.
      while (_cursor.moveToNext()) {
        val _tmpPackageId: String
        _tmpPackageId = _cursor.getString(_cursorIndexOfPackageId)
        val _tmpUrl: String
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl)
        val _tmpTotalBytes: Long?
        if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
          _tmpTotalBytes = null
        } else {
          _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes)
        }
        val _tmpDownloadedBytes: Long
        _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes)
        val _tmpTempFilePath: String
        _tmpTempFilePath = _cursor.getString(_cursorIndexOfTempFilePath)
        val _tmpFileName: String
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName)
        val _tmpStatus: DownloadStatus
        // Uses the same converter as the single-row path, so one bad status fails the whole list.
        _tmpStatus = __dao.__DownloadStatus_stringToEnum(_cursor.getString(_cursorIndexOfStatus))
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt)
        _result.add(DownloadEntity(_tmpPackageId,_tmpUrl,_tmpTotalBytes,_tmpDownloadedBytes,_tmpTempFilePath,_tmpFileName,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt))
      }
      return _result
    } finally {
      _cursor.close()
    }
  }
}
