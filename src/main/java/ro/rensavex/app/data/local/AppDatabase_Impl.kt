/*
 * Implements AppDatabase for Room. It supplies the SQL that creates and drops the
 * observation_drafts and evidence_drafts tables, checks on open that the tables on disk match the
 * expected columns, and builds the DAO implementations on demand. Room calls the open delegate
 * while opening the file: it creates tables for a new database, drops and recreates them when the
 * destructive fallback applies, and validates the schema before use. The invalidation tracker and
 * clearAllTables cover the same two tables, so a new table must also be listed there, in
 * dropAllTables and in onValidateSchema.
 */
package ro.rensavex.app.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import ro.rensavex.app.data.local.dao.EvidenceDraftDao
import ro.rensavex.app.data.local.dao.EvidenceDraftDao_Impl
import ro.rensavex.app.data.local.dao.ObservationDraftDao
import ro.rensavex.app.data.local.dao.ObservationDraftDao_Impl
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first call to observationDraftDao() and kept for the life of this database
   * object. Kotlin's default lazy is synchronized, so threads racing on the first call share one
   * DAO.
   */
  private val _observationDraftDao: Lazy<ObservationDraftDao> = lazy {
    ObservationDraftDao_Impl(this)
  }


  /**
   * Follows the same lazy, one-per-database pattern as the observation DAO, bound to this instance
   * for its queries.
   */
  private val _evidenceDraftDao: Lazy<EvidenceDraftDao> = lazy {
    EvidenceDraftDao_Impl(this)
  }


  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 2 must equal the version in the @Database annotation on AppDatabase. The first hash
    // string is the same value that createAllTables writes into room_master_table, and Room
    // compares against that stored row on later opens.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "ea7697405217ca23f2bc9bafdda57730", "287411de090c5560fcbf579fb38c4517") {
      // Runs for a database that has no tables yet, and again after dropAllTables during the
      // destructive fallback. IF NOT EXISTS means a repeated call leaves existing tables and rows
      // untouched.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The primary key is clientSubmissionId, so no two rows can share an id. No column has a
        // DEFAULT, which matches the null defaults checked in onValidateSchema.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `observation_drafts` (`clientSubmissionId` TEXT NOT NULL, `existingSiteId` TEXT, `siteTypeCode` TEXT NOT NULL, `existingPhenomenonId` TEXT, `phenomenonTypeCode` TEXT, `observedAtIso` TEXT NOT NULL, `observedTimePrecision` TEXT NOT NULL, `deviceCreatedAtIso` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `accuracyM` REAL, `locationConfidenceClass` TEXT NOT NULL, `locationMethod` TEXT NOT NULL, `locationCorrectedManually` INTEGER NOT NULL, `observedManifestationCode` TEXT NOT NULL, `evolutionPerceived` TEXT NOT NULL, `severityPerceived` TEXT NOT NULL, `description` TEXT, `protocolVersion` TEXT NOT NULL, `taxonomyVersion` TEXT NOT NULL, `schemaVersion` TEXT NOT NULL, `syncState` TEXT NOT NULL, `syncErrorCode` TEXT, `syncRetryable` INTEGER, `syncAttemptCount` INTEGER NOT NULL, `lastSyncAttemptAtMillis` INTEGER, `serverObservationId` TEXT, `serverSiteId` TEXT, `serverPhenomenonId` TEXT, `processingStatus` TEXT, `participantStatusLabel` TEXT, `createdAtMillis` INTEGER NOT NULL, `locationNote` TEXT, PRIMARY KEY(`clientSubmissionId`))")
        // ownerClientSubmissionId refers to an observation draft by value only. No foreign key or
        // index is declared, so SQLite enforces no link, and deleting an observation draft leaves
        // its evidence rows in place.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `evidence_drafts` (`clientEvidenceId` TEXT NOT NULL, `ownerClientSubmissionId` TEXT NOT NULL, `localFilePath` TEXT NOT NULL, `evidenceType` TEXT NOT NULL, `capturedAtExifIso` TEXT, `syncState` TEXT NOT NULL, `syncErrorCode` TEXT, `syncAttemptCount` INTEGER NOT NULL, `serverEvidenceId` TEXT, `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`clientEvidenceId`))")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single master row even when this runs again after a
        // destructive drop, because dropAllTables leaves room_master_table in place.
        connection.execSQL(
            "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ea7697405217ca23f2bc9bafdda57730')")
      }

      // Drops only the two entity tables, and Room follows this with createAllTables when it falls
      // back destructively, for example when opening a version-1 file as set in AppDatabase's
      // builder.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `observation_drafts`")
        connection.execSQL("DROP TABLE IF EXISTS `evidence_drafts`")
      }

      // Starts change tracking on the open connection, so observers registered with the tracker
      // from createInvalidationTracker hear about writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration to remove full-text-search sync triggers; this schema declares
      // no FTS tables.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit =
          dropFtsSyncTriggers(connection)

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with what read() finds on
      // disk, stopping at the first table that differs. A false result makes Room refuse the
      // database instead of running queries against mismatched columns.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsObservationDrafts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, SQLite type, not-null flag, primary-key position, default value
        // and origin. Position 1 marks the only key column, and 0 means the column is not part of
        // the key.
        _columnsObservationDrafts["clientSubmissionId"] = TableInfo.Column("clientSubmissionId",
            "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["existingSiteId"] = TableInfo.Column("existingSiteId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["siteTypeCode"] = TableInfo.Column("siteTypeCode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["existingPhenomenonId"] =
            TableInfo.Column("existingPhenomenonId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["phenomenonTypeCode"] =
            TableInfo.Column("phenomenonTypeCode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["observedAtIso"] = TableInfo.Column("observedAtIso", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["observedTimePrecision"] =
            TableInfo.Column("observedTimePrecision", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["deviceCreatedAtIso"] =
            TableInfo.Column("deviceCreatedAtIso", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["latitude"] = TableInfo.Column("latitude", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["longitude"] = TableInfo.Column("longitude", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["accuracyM"] = TableInfo.Column("accuracyM", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["locationConfidenceClass"] =
            TableInfo.Column("locationConfidenceClass", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["locationMethod"] = TableInfo.Column("locationMethod", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["locationCorrectedManually"] =
            TableInfo.Column("locationCorrectedManually", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["observedManifestationCode"] =
            TableInfo.Column("observedManifestationCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["evolutionPerceived"] =
            TableInfo.Column("evolutionPerceived", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["severityPerceived"] =
            TableInfo.Column("severityPerceived", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["description"] = TableInfo.Column("description", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["protocolVersion"] =
            TableInfo.Column("protocolVersion", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["taxonomyVersion"] =
            TableInfo.Column("taxonomyVersion", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["schemaVersion"] = TableInfo.Column("schemaVersion", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["syncState"] = TableInfo.Column("syncState", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["syncErrorCode"] = TableInfo.Column("syncErrorCode", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY)
        // This is a nullable INTEGER, unlike syncAttemptCount. The not-null flag must match the
        // disk exactly, so a file where syncRetryable is NOT NULL would fail the equality check
        // below.
        _columnsObservationDrafts["syncRetryable"] = TableInfo.Column("syncRetryable", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["syncAttemptCount"] =
            TableInfo.Column("syncAttemptCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["lastSyncAttemptAtMillis"] =
            TableInfo.Column("lastSyncAttemptAtMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["serverObservationId"] =
            TableInfo.Column("serverObservationId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["serverSiteId"] = TableInfo.Column("serverSiteId", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["serverPhenomenonId"] =
            TableInfo.Column("serverPhenomenonId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["processingStatus"] =
            TableInfo.Column("processingStatus", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["participantStatusLabel"] =
            TableInfo.Column("participantStatusLabel", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["createdAtMillis"] = TableInfo.Column("createdAtMillis", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        _columnsObservationDrafts["locationNote"] = TableInfo.Column("locationNote", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY)
        // The empty sets mean the expected table has no foreign keys or indices, so an extra index
        // found on disk would make the comparison fail.
        val _foreignKeysObservationDrafts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesObservationDrafts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoObservationDrafts: TableInfo = TableInfo("observation_drafts",
            _columnsObservationDrafts, _foreignKeysObservationDrafts, _indicesObservationDrafts)
        val _existingObservationDrafts: TableInfo = read(connection, "observation_drafts")
        // The failure message lists Expected and then Found, so the differing column can be
        // spotted by comparing the two dumps.
        if (!_infoObservationDrafts.equals(_existingObservationDrafts)) {
          return RoomOpenDelegate.ValidationResult(false,
              "observation_drafts(ro.rensavex.app.data.local.entity.ObservationDraftEntity).\n Expected:\n" +
              _infoObservationDrafts + "\n Found:\n" + _existingObservationDrafts)
        }
        // The evidence table is checked only after observation_drafts passes, so a failure report
        // names at most one table.
        val _columnsEvidenceDrafts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEvidenceDrafts["clientEvidenceId"] = TableInfo.Column("clientEvidenceId", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY)
        _columnsEvidenceDrafts["ownerClientSubmissionId"] =
            TableInfo.Column("ownerClientSubmissionId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsEvidenceDrafts["localFilePath"] = TableInfo.Column("localFilePath", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY)
        _columnsEvidenceDrafts["evidenceType"] = TableInfo.Column("evidenceType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY)
        _columnsEvidenceDrafts["capturedAtExifIso"] =
            TableInfo.Column("capturedAtExifIso", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsEvidenceDrafts["syncState"] = TableInfo.Column("syncState", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY)
        _columnsEvidenceDrafts["syncErrorCode"] = TableInfo.Column("syncErrorCode", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY)
        _columnsEvidenceDrafts["syncAttemptCount"] = TableInfo.Column("syncAttemptCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        _columnsEvidenceDrafts["serverEvidenceId"] = TableInfo.Column("serverEvidenceId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY)
        _columnsEvidenceDrafts["createdAtMillis"] = TableInfo.Column("createdAtMillis", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY)
        val _foreignKeysEvidenceDrafts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEvidenceDrafts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEvidenceDrafts: TableInfo = TableInfo("evidence_drafts", _columnsEvidenceDrafts,
            _foreignKeysEvidenceDrafts, _indicesEvidenceDrafts)
        val _existingEvidenceDrafts: TableInfo = read(connection, "evidence_drafts")
        if (!_infoEvidenceDrafts.equals(_existingEvidenceDrafts)) {
          return RoomOpenDelegate.ValidationResult(false,
              "evidence_drafts(ro.rensavex.app.data.local.entity.EvidenceDraftEntity).\n Expected:\n" +
              _infoEvidenceDrafts + "\n Found:\n" + _existingEvidenceDrafts)
        }
        // Both tables matched column for column, so the open goes ahead.
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      // No seed rows or extra setup run when the database is first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views exist, so the tracker watches only the two named tables, and an
   * observed query on either one is re-run after writes to that table.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "observation_drafts",
        "evidence_drafts")
  }

  public override fun clearAllTables() {
    // Passing false says there are no foreign keys to suspend while deleting. Rows are removed
    // from both tables, but the tables themselves remain.
    super.performClear(false, "observation_drafts", "evidence_drafts")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation asks for, so Room can
   * check at build time that every required converter was supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap[ObservationDraftDao::class] = ObservationDraftDao_Impl.getRequiredConverters()
    _typeConvertersMap[EvidenceDraftDao::class] = EvidenceDraftDao_Impl.getRequiredConverters()
    return _typeConvertersMap
  }

  /**
   * There are no auto-migration specs or auto-migrations; the only upgrade path set in
   * AppDatabase's builder is the destructive fallback from version 1.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // The list is empty, so Room has no automatic step from any older version.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single lazily built DAO, so repeated calls hand back the same object.
   */
  public override fun observationDraftDao(): ObservationDraftDao = _observationDraftDao.value

  /**
   * Works the same way as observationDraftDao(), for evidence drafts.
   */
  public override fun evidenceDraftDao(): EvidenceDraftDao = _evidenceDraftDao.value
}
