package org.tornevio.map.download

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

/**
 * Hand-written in place of Room's generated class (no annotation processor); Room.databaseBuilder
 * finds it by name. One table, `downloads`, schema version 1.
 */
class DownloadDatabase_Impl : DownloadDatabase() {
    private val dao by lazy { DownloadDao_Impl(this) }

    override fun downloadDao(): DownloadDao_Impl = dao

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper =
        config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name).callback(object : SupportSQLiteOpenHelper.Callback(1) {
                override fun onCreate(db: SupportSQLiteDatabase) = db.execSQL("CREATE TABLE IF NOT EXISTS `downloads` (`packageId` TEXT NOT NULL, `url` TEXT NOT NULL, `totalBytes` INTEGER, `downloadedBytes` INTEGER NOT NULL, `tempFilePath` TEXT NOT NULL, `fileName` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`packageId`))")

                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}

                // As Room's generated onOpen: marks the database open and starts change tracking,
                // which the Flow from observeDownloads needs.
                @Suppress("DEPRECATION")
                override fun onOpen(db: SupportSQLiteDatabase) {
                    mDatabase = db
                    internalInitInvalidationTracker(db)
                }
            }).build())

    override fun createInvalidationTracker() = InvalidationTracker(this, "downloads")

    override fun clearAllTables() = runInTransaction(Runnable { openHelper.writableDatabase.execSQL("DELETE FROM `downloads`") })
}
