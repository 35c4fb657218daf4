package com.cyvorio.downloader

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class Downloads_Impl(
  __db: RoomDatabase,
) : Downloads {
  private val __db: RoomDatabase

  private val __insertAdapterOfDownloadJob: DownloadJobInsertAdapter

  private val __insertAdapterOfAsset: AssetInsertAdapter
  init {
    this.__db = __db
    this.__insertAdapterOfDownloadJob = DownloadJobInsertAdapter()
    this.__insertAdapterOfAsset = AssetInsertAdapter()
  }

  public override fun observe(): Flow<List<DownloadJob>> {
    val _sql: String = "SELECT * FROM jobs ORDER BY created DESC"
    return createFlow(__db, false, arrayOf("jobs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readJobs(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun `get`(id: String): DownloadJob? {
    val _sql: String = "SELECT * FROM jobs WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        readJobs(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun put(job: DownloadJob): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDownloadJob.insert(_connection, job)
  }

  public override suspend fun queueJob(id: String): Int = update(
      "UPDATE jobs SET state = 'queued', error = '', details = '' WHERE id = ? AND state IN ('paused', 'failed', 'cancelled')",
      id)

  public override suspend fun deleteInactiveJob(id: String): Int = update(
      "DELETE FROM jobs WHERE id = ? AND state NOT IN ('queued', 'extracting', 'downloading', 'merging', 'exporting')",
      id)

  public override suspend fun recover() {
    update("UPDATE jobs SET state = 'paused' WHERE state IN ('queued', 'extracting', 'downloading', 'merging', 'exporting')")
  }

  public override suspend fun savedMessages(): List<DownloadJob> {
    val _sql: String = "SELECT * FROM jobs WHERE error != '' OR details != ''"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readJobs(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun translateMessages(
    id: String,
    error: String,
    details: String,
  ) {
    update("UPDATE jobs SET error = ?, details = ? WHERE id = ?", error, details, id)
  }

  public override suspend fun state(
    id: String,
    state: String,
    error: String,
    details: String,
  ) {
    update("UPDATE jobs SET state = ?, error = ?, details = ? WHERE id = ?", state, error, details, id)
  }

  public override suspend fun progress(
    id: String,
    done: Int,
    total: Int,
    bytes: Long,
    speed: Long,
  ) {
    update("UPDATE jobs SET done = ?, total = ?, bytes = ?, speed = ? WHERE id = ?", done, total, bytes,
        speed, id)
  }

  public override suspend fun eta(id: String, eta: String) {
    update("UPDATE jobs SET eta = ? WHERE id = ?", eta, id)
  }

  public override suspend fun asset(asset: Asset): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAsset.insert(_connection, asset)
  }

  public override suspend fun assets(id: String): List<Asset> {
    val _sql: String = "SELECT * FROM assets WHERE jobId = ? ORDER BY ordinal"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        val _cursorIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _cursorIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _cursorIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _cursorIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _cursorIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _result: MutableList<Asset> = mutableListOf()
        while (_stmt.step()) {
          _result.add(Asset(_stmt.getText(_cursorIndexOfJobId), _stmt.getLong(_cursorIndexOfOrdinal).toInt(),
              _stmt.getText(_cursorIndexOfUrl), _stmt.getLong(_cursorIndexOfSize),
              _stmt.getText(_cursorIndexOfSha256)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAssets(id: String) {
    update("DELETE FROM assets WHERE jobId = ?", id)
  }

  public override suspend fun complete(id: String, uri: String) {
    update("UPDATE jobs SET state = 'complete', resultUri = ?, error = '', details = '', eta = '' WHERE id = ?",
        uri, id)
  }

  public override suspend fun completeMany(
    id: String,
    uri: String,
    uris: String,
  ) {
    update("UPDATE jobs SET state = 'complete', resultUri = ?, resultUris = ?, error = '', details = '', eta = '' WHERE id = ?",
        uri, uris, id)
  }

  /**
   * Runs one write statement with its arguments bound in order and returns the rows it changed.
   */
  private suspend fun update(_sql: String, vararg _args: Any): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _args.forEachIndexed { _index, _arg ->
        when (_arg) {
          is String -> _stmt.bindText(_index + 1, _arg)
          is Int -> _stmt.bindLong(_index + 1, _arg.toLong())
          else -> _stmt.bindLong(_index + 1, _arg as Long)
        }
      }
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  private fun readJobs(_stmt: SQLiteStatement): List<DownloadJob> {
    val _columns = listOf("id", "url", "name", "kind", "headers", "destination", "audioUrl", "state",
        "done", "total", "bytes", "speed", "error", "details", "resultUri", "created", "website",
        "resolution", "sourceUrl", "resultUris", "eta").map { getColumnIndexOrThrow(_stmt, it) }
    fun text(_column: Int): String = _stmt.getText(_columns[_column])
    fun long(_column: Int): Long = _stmt.getLong(_columns[_column])
    val _result: MutableList<DownloadJob> = mutableListOf()
    while (_stmt.step()) {
      _result.add(DownloadJob(text(0), text(1), text(2), text(3), text(4), text(5), text(6), text(7),
          long(8).toInt(), long(9).toInt(), long(10), long(11), text(12), text(13), text(14), long(15),
          text(16), long(17).toInt(), text(18), text(19), text(20)))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
