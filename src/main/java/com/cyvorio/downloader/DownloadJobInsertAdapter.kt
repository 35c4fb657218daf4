/*
 * Binds one DownloadJob into an insert-or-replace on the jobs table, so saving a job whose key
 * already exists overwrites its whole row. Each of the 21 placeholders is filled by position, in
 * the same order as the column list in createQuery.
 */
package com.cyvorio.downloader

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class DownloadJobInsertAdapter : EntityInsertAdapter<DownloadJob>() {
    /**
     * This column order must match the bind indices below, so adding a column means extending both
     * together.
     */
    override fun createQuery(): String = "INSERT OR REPLACE INTO `jobs` (`id`,`url`,`name`,`kind`,`headers`,`destination`,`audioUrl`,`state`,`done`,`total`,`bytes`,`speed`,`error`,`details`,`resultUri`,`created`,`website`,`resolution`,`sourceUrl`,`resultUris`,`eta`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: DownloadJob) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.url)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.headers)
        statement.bindText(6, entity.destination)
        statement.bindText(7, entity.audioUrl)
        statement.bindText(8, entity.state)
        // done, total and resolution are widened with toLong, while bytes, speed and created are
        // bound as they are.
        statement.bindLong(9, entity.done.toLong())
        statement.bindLong(10, entity.total.toLong())
        statement.bindLong(11, entity.bytes)
        statement.bindLong(12, entity.speed)
        statement.bindText(13, entity.error)
        statement.bindText(14, entity.details)
        statement.bindText(15, entity.resultUri)
        statement.bindLong(16, entity.created)
        statement.bindText(17, entity.website)
        statement.bindLong(18, entity.resolution.toLong())
        statement.bindText(19, entity.sourceUrl)
        statement.bindText(20, entity.resultUris)
        statement.bindText(21, entity.eta)
    }
}
