/*
 * Room database class that hands out a Downloads object through downloads().
 */
package com.cyvorio.downloader

import androidx.room.RoomDatabase

abstract class DownloadDatabase : RoomDatabase() { abstract fun downloads(): Downloads }
