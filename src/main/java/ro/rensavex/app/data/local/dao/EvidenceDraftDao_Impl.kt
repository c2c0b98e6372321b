/*
 * Implements EvidenceDraftDao over Room's SQLite connection API. Each method prepares its SQL,
 * binds arguments by 1-based position, steps the statement and then closes it. Suspending reads go
 * through performSuspending read-only and outside a transaction, while writes run on a writable
 * connection inside one. The one streaming query uses createFlow with the evidence_drafts table
 * name, so it re-runs after writes to that table, including the insert and update methods here.
 * Rows are turned back into EvidenceDraftEntity by looking up each column index by name and
 * checking nullable columns with isNull before reading them.
 */
package ro.rensavex.app.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import ro.rensavex.app.data.local.entity.EvidenceDraftEntity

@Suppress(
  "ArrayInDataClass",
  "CAST_NEVER_SUCCEEDS",
  "ConstPropertyName",
  "DEPRECATION",
  "EnumEntryName",
  "KotlinRedundantDiagnosticSuppress",
  "LocalVariableName",
  "NAME_SHADOWING",
  "RedundantNullableReturnType",
  "RedundantVisibilityModifier",
  "RemoveRedundantQualifierName",
  "RemoveUnnecessaryParentheses",
  "UNCHECKED_CAST",
  "UnnecessaryOptInAnnotation",
  "UnusedPrivateMember",
  "UnusedVariable",
)
/**
 * Holds only the database and a reusable insert adapter; each query call prepares and closes its
 * own statement, so no statement is shared between calls.
 */
public class EvidenceDraftDao_Impl(
  __db: RoomDatabase,
) : EvidenceDraftDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call; its SQL and its bind method must list the
   * ten columns in the same order.
   */
  private val __insertAdapterOfEvidenceDraftEntity: EntityInsertAdapter<EvidenceDraftEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfEvidenceDraftEntity = object : EntityInsertAdapter<EvidenceDraftEntity>()
        {
      // With INSERT OR REPLACE, a row that clashes on a unique key is deleted and the new one
      // written, so re-inserting a draft overwrites every column, sync state and attempt count
      // included.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `evidence_drafts` (`clientEvidenceId`,`ownerClientSubmissionId`,`localFilePath`,`evidenceType`,`capturedAtExifIso`,`syncState`,`syncErrorCode`,`syncAttemptCount`,`serverEvidenceId`,`createdAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 10 follow the column list in createQuery; the three nullable fields
      // (capture time, error code, server id) bind SQL NULL rather than text when absent.
      protected override fun bind(statement: SQLiteStatement, entity: EvidenceDraftEntity) {
        statement.bindText(1, entity.clientEvidenceId)
        statement.bindText(2, entity.ownerClientSubmissionId)
        statement.bindText(3, entity.localFilePath)
        statement.bindText(4, entity.evidenceType)
        val _tmpCapturedAtExifIso: String? = entity.capturedAtExifIso
        if (_tmpCapturedAtExifIso == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpCapturedAtExifIso)
        }
        statement.bindText(6, entity.syncState)
        val _tmpSyncErrorCode: String? = entity.syncErrorCode
        if (_tmpSyncErrorCode == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSyncErrorCode)
        }
        // The Int attempt count is widened to Long because the statement binds integers as 64-bit
        // values.
        statement.bindLong(8, entity.syncAttemptCount.toLong())
        val _tmpServerEvidenceId: String? = entity.serverEvidenceId
        if (_tmpServerEvidenceId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpServerEvidenceId)
        }
        statement.bindLong(10, entity.createdAtMillis)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction; once it commits, any collected
   * observeForObservation flow re-queries and emits again.
   */
  public override suspend fun insert(evidence: EvidenceDraftEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfEvidenceDraftEntity.insert(_connection, evidence)
  }

  /**
   * Returns a cold stream: nothing is queried until it is collected. It then emits the given
   * submission's evidence, oldest createdAtMillis first, and emits again after each change to
   * evidence_drafts.
   */
  public override fun observeForObservation(clientSubmissionId: String):
      Flow<List<EvidenceDraftEntity>> {
    val _sql: String =
        "SELECT * FROM evidence_drafts WHERE ownerClientSubmissionId = ? ORDER BY createdAtMillis ASC"
    // false means each re-query runs outside a transaction; the table array is what decides which
    // writes trigger a re-run.
    return createFlow(__db, false, arrayOf("evidence_drafts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientSubmissionId)
        // Indexes are looked up by name rather than assumed from SELECT *, so the mapping does not
        // depend on column order; a missing column throws before any row is read.
        val _columnIndexOfClientEvidenceId: Int = getColumnIndexOrThrow(_stmt, "clientEvidenceId")
        val _columnIndexOfOwnerClientSubmissionId: Int = getColumnIndexOrThrow(_stmt,
            "ownerClientSubmissionId")
        val _columnIndexOfLocalFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
        val _columnIndexOfEvidenceType: Int = getColumnIndexOrThrow(_stmt, "evidenceType")
        val _columnIndexOfCapturedAtExifIso: Int = getColumnIndexOrThrow(_stmt, "capturedAtExifIso")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncErrorCode: Int = getColumnIndexOrThrow(_stmt, "syncErrorCode")
        val _columnIndexOfSyncAttemptCount: Int = getColumnIndexOrThrow(_stmt, "syncAttemptCount")
        val _columnIndexOfServerEvidenceId: Int = getColumnIndexOrThrow(_stmt, "serverEvidenceId")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        // When the submission has no evidence, an empty list is emitted rather than null.
        val _result: MutableList<EvidenceDraftEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EvidenceDraftEntity
          val _tmpClientEvidenceId: String
          _tmpClientEvidenceId = _stmt.getText(_columnIndexOfClientEvidenceId)
          val _tmpOwnerClientSubmissionId: String
          _tmpOwnerClientSubmissionId = _stmt.getText(_columnIndexOfOwnerClientSubmissionId)
          val _tmpLocalFilePath: String
          _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath)
          val _tmpEvidenceType: String
          _tmpEvidenceType = _stmt.getText(_columnIndexOfEvidenceType)
          val _tmpCapturedAtExifIso: String?
          if (_stmt.isNull(_columnIndexOfCapturedAtExifIso)) {
            _tmpCapturedAtExifIso = null
          } else {
            _tmpCapturedAtExifIso = _stmt.getText(_columnIndexOfCapturedAtExifIso)
          }
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSyncErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSyncErrorCode)) {
            _tmpSyncErrorCode = null
          } else {
            _tmpSyncErrorCode = _stmt.getText(_columnIndexOfSyncErrorCode)
          }
          val _tmpSyncAttemptCount: Int
          // The attempt count is stored as a 64-bit integer and narrowed back to Int for the
          // entity.
          _tmpSyncAttemptCount = _stmt.getLong(_columnIndexOfSyncAttemptCount).toInt()
          val _tmpServerEvidenceId: String?
          if (_stmt.isNull(_columnIndexOfServerEvidenceId)) {
            _tmpServerEvidenceId = null
          } else {
            _tmpServerEvidenceId = _stmt.getText(_columnIndexOfServerEvidenceId)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          // The arguments are positional, so they must follow the EvidenceDraftEntity
          // constructor's parameter order.
          _item =
              EvidenceDraftEntity(_tmpClientEvidenceId,_tmpOwnerClientSubmissionId,_tmpLocalFilePath,_tmpEvidenceType,_tmpCapturedAtExifIso,_tmpSyncState,_tmpSyncErrorCode,_tmpSyncAttemptCount,_tmpServerEvidenceId,_tmpCreatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Counts the rows that point at one file; a result of 0 means no draft references the path.
   */
  public override suspend fun countByPath(path: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM evidence_drafts WHERE localFilePath = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, path)
        val _result: Int
        // COUNT(*) yields one row, so the else branch only guards a statement that returns none;
        // the Long count is narrowed to Int.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same single-row COUNT pattern as countByPath, filtered by owner; for example, an
   * observation with three attached files returns 3.
   */
  public override suspend fun countForObservation(clientSubmissionId: String): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM evidence_drafts WHERE ownerClientSubmissionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientSubmissionId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of every row in QUEUED or SYNC_ERROR, oldest first; rows in UPLOADING or any
   * other state are not returned.
   */
  public override suspend fun getPendingForSync(): List<EvidenceDraftEntity> {
    val _sql: String =
        "SELECT * FROM evidence_drafts WHERE syncState IN ('QUEUED', 'SYNC_ERROR') ORDER BY createdAtMillis ASC"
    // true, false means a read-only connection with no transaction; the row mapping below repeats
    // the one in observeForObservation.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientEvidenceId: Int = getColumnIndexOrThrow(_stmt, "clientEvidenceId")
        val _columnIndexOfOwnerClientSubmissionId: Int = getColumnIndexOrThrow(_stmt,
            "ownerClientSubmissionId")
        val _columnIndexOfLocalFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
        val _columnIndexOfEvidenceType: Int = getColumnIndexOrThrow(_stmt, "evidenceType")
        val _columnIndexOfCapturedAtExifIso: Int = getColumnIndexOrThrow(_stmt, "capturedAtExifIso")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncErrorCode: Int = getColumnIndexOrThrow(_stmt, "syncErrorCode")
        val _columnIndexOfSyncAttemptCount: Int = getColumnIndexOrThrow(_stmt, "syncAttemptCount")
        val _columnIndexOfServerEvidenceId: Int = getColumnIndexOrThrow(_stmt, "serverEvidenceId")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _result: MutableList<EvidenceDraftEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EvidenceDraftEntity
          val _tmpClientEvidenceId: String
          _tmpClientEvidenceId = _stmt.getText(_columnIndexOfClientEvidenceId)
          val _tmpOwnerClientSubmissionId: String
          _tmpOwnerClientSubmissionId = _stmt.getText(_columnIndexOfOwnerClientSubmissionId)
          val _tmpLocalFilePath: String
          _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath)
          val _tmpEvidenceType: String
          _tmpEvidenceType = _stmt.getText(_columnIndexOfEvidenceType)
          val _tmpCapturedAtExifIso: String?
          if (_stmt.isNull(_columnIndexOfCapturedAtExifIso)) {
            _tmpCapturedAtExifIso = null
          } else {
            _tmpCapturedAtExifIso = _stmt.getText(_columnIndexOfCapturedAtExifIso)
          }
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSyncErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSyncErrorCode)) {
            _tmpSyncErrorCode = null
          } else {
            _tmpSyncErrorCode = _stmt.getText(_columnIndexOfSyncErrorCode)
          }
          val _tmpSyncAttemptCount: Int
          _tmpSyncAttemptCount = _stmt.getLong(_columnIndexOfSyncAttemptCount).toInt()
          val _tmpServerEvidenceId: String?
          if (_stmt.isNull(_columnIndexOfServerEvidenceId)) {
            _tmpServerEvidenceId = null
          } else {
            _tmpServerEvidenceId = _stmt.getText(_columnIndexOfServerEvidenceId)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          _item =
              EvidenceDraftEntity(_tmpClientEvidenceId,_tmpOwnerClientSubmissionId,_tmpLocalFilePath,_tmpEvidenceType,_tmpCapturedAtExifIso,_tmpSyncState,_tmpSyncErrorCode,_tmpSyncAttemptCount,_tmpServerEvidenceId,_tmpCreatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every stored path, with duplicates if several rows share a file. Column 0 is read
   * directly because only one column is selected.
   */
  public override suspend fun allLocalPaths(): List<String> {
    val _sql: String = "SELECT localFilePath FROM evidence_drafts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Resets every UPLOADING row to QUEUED and returns the number of rows this UPDATE changed; for
   * example, two rows stuck mid-upload give 2.
   */
  public override suspend fun recoverInterrupted(): Int {
    val _sql: String =
        "UPDATE evidence_drafts SET syncState = 'QUEUED' WHERE syncState = 'UPLOADING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The UPDATE yields no row, so step's Boolean result is ignored and the count comes from
        // getTotalChangedRows.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets only syncState, leaving error code, attempt count and server id unchanged; an id that
   * matches no row changes nothing and raises no error.
   */
  public override suspend fun updateSyncState(id: String, state: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE evidence_drafts SET syncState = ? WHERE clientEvidenceId = ?"
    // use closes the statement whether step succeeds or throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, state)
      // Parameter order follows the SQL text: state is the first placeholder and id the second.
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Writes the server id and the new state in one statement inside a transaction, so the two are
   * stored together.
   */
  public override suspend fun markSynced(
    id: String,
    state: String,
    serverEvidenceId: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE evidence_drafts SET syncState = ?, serverEvidenceId = ? WHERE clientEvidenceId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, state)
      _argIndex = 2
      _stmt.bindText(_argIndex, serverEvidenceId)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Writes the state and error code and adds one to syncAttemptCount in the database; for example,
   * a row at 2 attempts becomes 3.
   */
  public override suspend fun markSyncError(
    id: String,
    state: String,
    errorCode: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE evidence_drafts SET syncState = ?, syncErrorCode = ?, syncAttemptCount = syncAttemptCount + 1 WHERE clientEvidenceId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, state)
      _argIndex = 2
      _stmt.bindText(_argIndex, errorCode)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Empty because every column maps straight to String, Int or Long, so no type converter is
     * needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
