/*
 * Binds one Asset into an insert-or-replace on the assets table, so a row with a conflicting key
 * overwrites the old one.
 */
package com.cyvorio.downloader

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class AssetInsertAdapter : EntityInsertAdapter<Asset>() {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `assets` (`jobId`,`ordinal`,`url`,`size`,`sha256`) VALUES (?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: Asset) {
        statement.bindText(1, entity.jobId)
        // The ordinal is widened with toLong because SQLite binds integers as Long.
        statement.bindLong(2, entity.ordinal.toLong())
        statement.bindText(3, entity.url)
        statement.bindLong(4, entity.size)
        statement.bindText(5, entity.sha256)
    }
}
