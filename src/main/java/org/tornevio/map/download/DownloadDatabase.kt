/*
 * Opens one Room database file for downloads, lazily, and exposes its DAO.
 */
package org.tornevio.map.download

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

abstract class DownloadDatabase : RoomDatabase() {

    abstract fun downloadDao(): DownloadDao_Impl

    companion object {
        @Volatile
        private var instance: DownloadDatabase? = null

        /**
         * Double-checked locking builds the database once; later calls ignore their context
         * argument.
         */
        fun getInstance(context: Context): DownloadDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    DownloadDatabase::class.java,
                    "tornevio_downloads.db"
                ).build().also { instance = it }
            }
    }
}
