package ro.rensavex.app.`data`.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import ro.rensavex.app.`data`.local.entity.ObservationDraftEntity
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ObservationDraftDao_Impl(
  __db: RoomDatabase,
) : ObservationDraftDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfObservationDraftEntity: EntityInsertAdapter<ObservationDraftEntity>

  private val __updateAdapterOfObservationDraftEntity:
      EntityDeleteOrUpdateAdapter<ObservationDraftEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfObservationDraftEntity = object :
        EntityInsertAdapter<ObservationDraftEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `observation_drafts` (`clientSubmissionId`,`existingSiteId`,`siteTypeCode`,`existingPhenomenonId`,`phenomenonTypeCode`,`observedAtIso`,`observedTimePrecision`,`deviceCreatedAtIso`,`latitude`,`longitude`,`accuracyM`,`locationConfidenceClass`,`locationMethod`,`locationCorrectedManually`,`observedManifestationCode`,`evolutionPerceived`,`severityPerceived`,`description`,`protocolVersion`,`taxonomyVersion`,`schemaVersion`,`syncState`,`syncErrorCode`,`syncRetryable`,`syncAttemptCount`,`lastSyncAttemptAtMillis`,`serverObservationId`,`serverSiteId`,`serverPhenomenonId`,`processingStatus`,`participantStatusLabel`,`createdAtMillis`,`locationNote`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ObservationDraftEntity) {
        statement.bindText(1, entity.clientSubmissionId)
        val _tmpExistingSiteId: String? = entity.existingSiteId
        if (_tmpExistingSiteId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpExistingSiteId)
        }
        statement.bindText(3, entity.siteTypeCode)
        val _tmpExistingPhenomenonId: String? = entity.existingPhenomenonId
        if (_tmpExistingPhenomenonId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpExistingPhenomenonId)
        }
        val _tmpPhenomenonTypeCode: String? = entity.phenomenonTypeCode
        if (_tmpPhenomenonTypeCode == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpPhenomenonTypeCode)
        }
        statement.bindText(6, entity.observedAtIso)
        statement.bindText(7, entity.observedTimePrecision)
        statement.bindText(8, entity.deviceCreatedAtIso)
        statement.bindDouble(9, entity.latitude)
        statement.bindDouble(10, entity.longitude)
        val _tmpAccuracyM: Double? = entity.accuracyM
        if (_tmpAccuracyM == null) {
          statement.bindNull(11)
        } else {
          statement.bindDouble(11, _tmpAccuracyM)
        }
        statement.bindText(12, entity.locationConfidenceClass)
        statement.bindText(13, entity.locationMethod)
        val _tmp: Int = if (entity.locationCorrectedManually) 1 else 0
        statement.bindLong(14, _tmp.toLong())
        statement.bindText(15, entity.observedManifestationCode)
        statement.bindText(16, entity.evolutionPerceived)
        statement.bindText(17, entity.severityPerceived)
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpDescription)
        }
        statement.bindText(19, entity.protocolVersion)
        statement.bindText(20, entity.taxonomyVersion)
        statement.bindText(21, entity.schemaVersion)
        statement.bindText(22, entity.syncState)
        val _tmpSyncErrorCode: String? = entity.syncErrorCode
        if (_tmpSyncErrorCode == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpSyncErrorCode)
        }
        val _tmpSyncRetryable: Boolean? = entity.syncRetryable
        val _tmp_1: Int? = _tmpSyncRetryable?.let { if (it) 1 else 0 }
        if (_tmp_1 == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmp_1.toLong())
        }
        statement.bindLong(25, entity.syncAttemptCount.toLong())
        val _tmpLastSyncAttemptAtMillis: Long? = entity.lastSyncAttemptAtMillis
        if (_tmpLastSyncAttemptAtMillis == null) {
          statement.bindNull(26)
        } else {
          statement.bindLong(26, _tmpLastSyncAttemptAtMillis)
        }
        val _tmpServerObservationId: String? = entity.serverObservationId
        if (_tmpServerObservationId == null) {
          statement.bindNull(27)
        } else {
          statement.bindText(27, _tmpServerObservationId)
        }
        val _tmpServerSiteId: String? = entity.serverSiteId
        if (_tmpServerSiteId == null) {
          statement.bindNull(28)
        } else {
          statement.bindText(28, _tmpServerSiteId)
        }
        val _tmpServerPhenomenonId: String? = entity.serverPhenomenonId
        if (_tmpServerPhenomenonId == null) {
          statement.bindNull(29)
        } else {
          statement.bindText(29, _tmpServerPhenomenonId)
        }
        val _tmpProcessingStatus: String? = entity.processingStatus
        if (_tmpProcessingStatus == null) {
          statement.bindNull(30)
        } else {
          statement.bindText(30, _tmpProcessingStatus)
        }
        val _tmpParticipantStatusLabel: String? = entity.participantStatusLabel
        if (_tmpParticipantStatusLabel == null) {
          statement.bindNull(31)
        } else {
          statement.bindText(31, _tmpParticipantStatusLabel)
        }
        statement.bindLong(32, entity.createdAtMillis)
        val _tmpLocationNote: String? = entity.locationNote
        if (_tmpLocationNote == null) {
          statement.bindNull(33)
        } else {
          statement.bindText(33, _tmpLocationNote)
        }
      }
    }
    this.__updateAdapterOfObservationDraftEntity = object :
        EntityDeleteOrUpdateAdapter<ObservationDraftEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `observation_drafts` SET `clientSubmissionId` = ?,`existingSiteId` = ?,`siteTypeCode` = ?,`existingPhenomenonId` = ?,`phenomenonTypeCode` = ?,`observedAtIso` = ?,`observedTimePrecision` = ?,`deviceCreatedAtIso` = ?,`latitude` = ?,`longitude` = ?,`accuracyM` = ?,`locationConfidenceClass` = ?,`locationMethod` = ?,`locationCorrectedManually` = ?,`observedManifestationCode` = ?,`evolutionPerceived` = ?,`severityPerceived` = ?,`description` = ?,`protocolVersion` = ?,`taxonomyVersion` = ?,`schemaVersion` = ?,`syncState` = ?,`syncErrorCode` = ?,`syncRetryable` = ?,`syncAttemptCount` = ?,`lastSyncAttemptAtMillis` = ?,`serverObservationId` = ?,`serverSiteId` = ?,`serverPhenomenonId` = ?,`processingStatus` = ?,`participantStatusLabel` = ?,`createdAtMillis` = ?,`locationNote` = ? WHERE `clientSubmissionId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ObservationDraftEntity) {
        statement.bindText(1, entity.clientSubmissionId)
        val _tmpExistingSiteId: String? = entity.existingSiteId
        if (_tmpExistingSiteId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpExistingSiteId)
        }
        statement.bindText(3, entity.siteTypeCode)
        val _tmpExistingPhenomenonId: String? = entity.existingPhenomenonId
        if (_tmpExistingPhenomenonId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpExistingPhenomenonId)
        }
        val _tmpPhenomenonTypeCode: String? = entity.phenomenonTypeCode
        if (_tmpPhenomenonTypeCode == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpPhenomenonTypeCode)
        }
        statement.bindText(6, entity.observedAtIso)
        statement.bindText(7, entity.observedTimePrecision)
        statement.bindText(8, entity.deviceCreatedAtIso)
        statement.bindDouble(9, entity.latitude)
        statement.bindDouble(10, entity.longitude)
        val _tmpAccuracyM: Double? = entity.accuracyM
        if (_tmpAccuracyM == null) {
          statement.bindNull(11)
        } else {
          statement.bindDouble(11, _tmpAccuracyM)
        }
        statement.bindText(12, entity.locationConfidenceClass)
        statement.bindText(13, entity.locationMethod)
        val _tmp: Int = if (entity.locationCorrectedManually) 1 else 0
        statement.bindLong(14, _tmp.toLong())
        statement.bindText(15, entity.observedManifestationCode)
        statement.bindText(16, entity.evolutionPerceived)
        statement.bindText(17, entity.severityPerceived)
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpDescription)
        }
        statement.bindText(19, entity.protocolVersion)
        statement.bindText(20, entity.taxonomyVersion)
        statement.bindText(21, entity.schemaVersion)
        statement.bindText(22, entity.syncState)
        val _tmpSyncErrorCode: String? = entity.syncErrorCode
        if (_tmpSyncErrorCode == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpSyncErrorCode)
        }
        val _tmpSyncRetryable: Boolean? = entity.syncRetryable
        val _tmp_1: Int? = _tmpSyncRetryable?.let { if (it) 1 else 0 }
        if (_tmp_1 == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmp_1.toLong())
        }
        statement.bindLong(25, entity.syncAttemptCount.toLong())
        val _tmpLastSyncAttemptAtMillis: Long? = entity.lastSyncAttemptAtMillis
        if (_tmpLastSyncAttemptAtMillis == null) {
          statement.bindNull(26)
        } else {
          statement.bindLong(26, _tmpLastSyncAttemptAtMillis)
        }
        val _tmpServerObservationId: String? = entity.serverObservationId
        if (_tmpServerObservationId == null) {
          statement.bindNull(27)
        } else {
          statement.bindText(27, _tmpServerObservationId)
        }
        val _tmpServerSiteId: String? = entity.serverSiteId
        if (_tmpServerSiteId == null) {
          statement.bindNull(28)
        } else {
          statement.bindText(28, _tmpServerSiteId)
        }
        val _tmpServerPhenomenonId: String? = entity.serverPhenomenonId
        if (_tmpServerPhenomenonId == null) {
          statement.bindNull(29)
        } else {
          statement.bindText(29, _tmpServerPhenomenonId)
        }
        val _tmpProcessingStatus: String? = entity.processingStatus
        if (_tmpProcessingStatus == null) {
          statement.bindNull(30)
        } else {
          statement.bindText(30, _tmpProcessingStatus)
        }
        val _tmpParticipantStatusLabel: String? = entity.participantStatusLabel
        if (_tmpParticipantStatusLabel == null) {
          statement.bindNull(31)
        } else {
          statement.bindText(31, _tmpParticipantStatusLabel)
        }
        statement.bindLong(32, entity.createdAtMillis)
        val _tmpLocationNote: String? = entity.locationNote
        if (_tmpLocationNote == null) {
          statement.bindNull(33)
        } else {
          statement.bindText(33, _tmpLocationNote)
        }
        statement.bindText(34, entity.clientSubmissionId)
      }
    }
  }

  public override suspend fun insert(draft: ObservationDraftEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfObservationDraftEntity.insert(_connection, draft)
  }

  public override suspend fun update(draft: ObservationDraftEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfObservationDraftEntity.handle(_connection, draft)
  }

  public override suspend fun getById(id: String): ObservationDraftEntity? = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String = "SELECT * FROM observation_drafts WHERE clientSubmissionId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfClientSubmissionId: Int = getColumnIndexOrThrow(_stmt,
          "clientSubmissionId")
      val _columnIndexOfExistingSiteId: Int = getColumnIndexOrThrow(_stmt, "existingSiteId")
      val _columnIndexOfSiteTypeCode: Int = getColumnIndexOrThrow(_stmt, "siteTypeCode")
      val _columnIndexOfExistingPhenomenonId: Int = getColumnIndexOrThrow(_stmt,
          "existingPhenomenonId")
      val _columnIndexOfPhenomenonTypeCode: Int = getColumnIndexOrThrow(_stmt,
          "phenomenonTypeCode")
      val _columnIndexOfObservedAtIso: Int = getColumnIndexOrThrow(_stmt, "observedAtIso")
      val _columnIndexOfObservedTimePrecision: Int = getColumnIndexOrThrow(_stmt,
          "observedTimePrecision")
      val _columnIndexOfDeviceCreatedAtIso: Int = getColumnIndexOrThrow(_stmt, "deviceCreatedAtIso")
      val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
      val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
      val _columnIndexOfAccuracyM: Int = getColumnIndexOrThrow(_stmt, "accuracyM")
      val _columnIndexOfLocationConfidenceClass: Int = getColumnIndexOrThrow(_stmt,
          "locationConfidenceClass")
      val _columnIndexOfLocationMethod: Int = getColumnIndexOrThrow(_stmt, "locationMethod")
      val _columnIndexOfLocationCorrectedManually: Int = getColumnIndexOrThrow(_stmt,
          "locationCorrectedManually")
      val _columnIndexOfObservedManifestationCode: Int = getColumnIndexOrThrow(_stmt,
          "observedManifestationCode")
      val _columnIndexOfEvolutionPerceived: Int = getColumnIndexOrThrow(_stmt,
          "evolutionPerceived")
      val _columnIndexOfSeverityPerceived: Int = getColumnIndexOrThrow(_stmt, "severityPerceived")
      val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
      val _columnIndexOfProtocolVersion: Int = getColumnIndexOrThrow(_stmt, "protocolVersion")
      val _columnIndexOfTaxonomyVersion: Int = getColumnIndexOrThrow(_stmt, "taxonomyVersion")
      val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schemaVersion")
      val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
      val _columnIndexOfSyncErrorCode: Int = getColumnIndexOrThrow(_stmt, "syncErrorCode")
      val _columnIndexOfSyncRetryable: Int = getColumnIndexOrThrow(_stmt, "syncRetryable")
      val _columnIndexOfSyncAttemptCount: Int = getColumnIndexOrThrow(_stmt, "syncAttemptCount")
      val _columnIndexOfLastSyncAttemptAtMillis: Int = getColumnIndexOrThrow(_stmt,
          "lastSyncAttemptAtMillis")
      val _columnIndexOfServerObservationId: Int = getColumnIndexOrThrow(_stmt,
          "serverObservationId")
      val _columnIndexOfServerSiteId: Int = getColumnIndexOrThrow(_stmt, "serverSiteId")
      val _columnIndexOfServerPhenomenonId: Int = getColumnIndexOrThrow(_stmt, "serverPhenomenonId")
      val _columnIndexOfProcessingStatus: Int = getColumnIndexOrThrow(_stmt, "processingStatus")
      val _columnIndexOfParticipantStatusLabel: Int = getColumnIndexOrThrow(_stmt,
          "participantStatusLabel")
      val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
      val _columnIndexOfLocationNote: Int = getColumnIndexOrThrow(_stmt, "locationNote")
      val _result: ObservationDraftEntity?
      if (_stmt.step()) {
        val _tmpClientSubmissionId: String
        _tmpClientSubmissionId = _stmt.getText(_columnIndexOfClientSubmissionId)
        val _tmpExistingSiteId: String?
        if (_stmt.isNull(_columnIndexOfExistingSiteId)) {
          _tmpExistingSiteId = null
        } else {
          _tmpExistingSiteId = _stmt.getText(_columnIndexOfExistingSiteId)
        }
        val _tmpSiteTypeCode: String
        _tmpSiteTypeCode = _stmt.getText(_columnIndexOfSiteTypeCode)
        val _tmpExistingPhenomenonId: String?
        if (_stmt.isNull(_columnIndexOfExistingPhenomenonId)) {
          _tmpExistingPhenomenonId = null
        } else {
          _tmpExistingPhenomenonId = _stmt.getText(_columnIndexOfExistingPhenomenonId)
        }
        val _tmpPhenomenonTypeCode: String?
        if (_stmt.isNull(_columnIndexOfPhenomenonTypeCode)) {
          _tmpPhenomenonTypeCode = null
        } else {
          _tmpPhenomenonTypeCode = _stmt.getText(_columnIndexOfPhenomenonTypeCode)
        }
        val _tmpObservedAtIso: String
        _tmpObservedAtIso = _stmt.getText(_columnIndexOfObservedAtIso)
        val _tmpObservedTimePrecision: String
        _tmpObservedTimePrecision = _stmt.getText(_columnIndexOfObservedTimePrecision)
        val _tmpDeviceCreatedAtIso: String
        _tmpDeviceCreatedAtIso = _stmt.getText(_columnIndexOfDeviceCreatedAtIso)
        val _tmpLatitude: Double
        _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
        val _tmpLongitude: Double
        _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
        val _tmpAccuracyM: Double?
        if (_stmt.isNull(_columnIndexOfAccuracyM)) {
          _tmpAccuracyM = null
        } else {
          _tmpAccuracyM = _stmt.getDouble(_columnIndexOfAccuracyM)
        }
        val _tmpLocationConfidenceClass: String
        _tmpLocationConfidenceClass = _stmt.getText(_columnIndexOfLocationConfidenceClass)
        val _tmpLocationMethod: String
        _tmpLocationMethod = _stmt.getText(_columnIndexOfLocationMethod)
        val _tmpLocationCorrectedManually: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfLocationCorrectedManually).toInt()
        _tmpLocationCorrectedManually = _tmp != 0
        val _tmpObservedManifestationCode: String
        _tmpObservedManifestationCode = _stmt.getText(_columnIndexOfObservedManifestationCode)
        val _tmpEvolutionPerceived: String
        _tmpEvolutionPerceived = _stmt.getText(_columnIndexOfEvolutionPerceived)
        val _tmpSeverityPerceived: String
        _tmpSeverityPerceived = _stmt.getText(_columnIndexOfSeverityPerceived)
        val _tmpDescription: String?
        if (_stmt.isNull(_columnIndexOfDescription)) {
          _tmpDescription = null
        } else {
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
        }
        val _tmpProtocolVersion: String
        _tmpProtocolVersion = _stmt.getText(_columnIndexOfProtocolVersion)
        val _tmpTaxonomyVersion: String
        _tmpTaxonomyVersion = _stmt.getText(_columnIndexOfTaxonomyVersion)
        val _tmpSchemaVersion: String
        _tmpSchemaVersion = _stmt.getText(_columnIndexOfSchemaVersion)
        val _tmpSyncState: String
        _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
        val _tmpSyncErrorCode: String?
        if (_stmt.isNull(_columnIndexOfSyncErrorCode)) {
          _tmpSyncErrorCode = null
        } else {
          _tmpSyncErrorCode = _stmt.getText(_columnIndexOfSyncErrorCode)
        }
        val _tmpSyncRetryable: Boolean?
        val _tmp_1: Int?
        if (_stmt.isNull(_columnIndexOfSyncRetryable)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _stmt.getLong(_columnIndexOfSyncRetryable).toInt()
        }
        _tmpSyncRetryable = _tmp_1?.let { it != 0 }
        val _tmpSyncAttemptCount: Int
        _tmpSyncAttemptCount = _stmt.getLong(_columnIndexOfSyncAttemptCount).toInt()
        val _tmpLastSyncAttemptAtMillis: Long?
        if (_stmt.isNull(_columnIndexOfLastSyncAttemptAtMillis)) {
          _tmpLastSyncAttemptAtMillis = null
        } else {
          _tmpLastSyncAttemptAtMillis = _stmt.getLong(_columnIndexOfLastSyncAttemptAtMillis)
        }
        val _tmpServerObservationId: String?
        if (_stmt.isNull(_columnIndexOfServerObservationId)) {
          _tmpServerObservationId = null
        } else {
          _tmpServerObservationId = _stmt.getText(_columnIndexOfServerObservationId)
        }
        val _tmpServerSiteId: String?
        if (_stmt.isNull(_columnIndexOfServerSiteId)) {
          _tmpServerSiteId = null
        } else {
          _tmpServerSiteId = _stmt.getText(_columnIndexOfServerSiteId)
        }
        val _tmpServerPhenomenonId: String?
        if (_stmt.isNull(_columnIndexOfServerPhenomenonId)) {
          _tmpServerPhenomenonId = null
        } else {
          _tmpServerPhenomenonId = _stmt.getText(_columnIndexOfServerPhenomenonId)
        }
        val _tmpProcessingStatus: String?
        if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
          _tmpProcessingStatus = null
        } else {
          _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus)
        }
        val _tmpParticipantStatusLabel: String?
        if (_stmt.isNull(_columnIndexOfParticipantStatusLabel)) {
          _tmpParticipantStatusLabel = null
        } else {
          _tmpParticipantStatusLabel = _stmt.getText(_columnIndexOfParticipantStatusLabel)
        }
        val _tmpCreatedAtMillis: Long
        _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
        val _tmpLocationNote: String?
        if (_stmt.isNull(_columnIndexOfLocationNote)) {
          _tmpLocationNote = null
        } else {
          _tmpLocationNote = _stmt.getText(_columnIndexOfLocationNote)
        }
        _result =
            ObservationDraftEntity(_tmpClientSubmissionId,_tmpExistingSiteId,_tmpSiteTypeCode,_tmpExistingPhenomenonId,_tmpPhenomenonTypeCode,_tmpObservedAtIso,_tmpObservedTimePrecision,_tmpDeviceCreatedAtIso,_tmpLatitude,_tmpLongitude,_tmpAccuracyM,_tmpLocationConfidenceClass,_tmpLocationMethod,_tmpLocationCorrectedManually,_tmpObservedManifestationCode,_tmpEvolutionPerceived,_tmpSeverityPerceived,_tmpDescription,_tmpProtocolVersion,_tmpTaxonomyVersion,_tmpSchemaVersion,_tmpSyncState,_tmpSyncErrorCode,_tmpSyncRetryable,_tmpSyncAttemptCount,_tmpLastSyncAttemptAtMillis,_tmpServerObservationId,_tmpServerSiteId,_tmpServerPhenomenonId,_tmpProcessingStatus,_tmpParticipantStatusLabel,_tmpCreatedAtMillis,_tmpLocationNote)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun observeAll(): Flow<List<ObservationDraftEntity>> {
    val _sql: String = "SELECT * FROM observation_drafts ORDER BY createdAtMillis DESC"
    return createFlow(__db, false, arrayOf("observation_drafts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientSubmissionId: Int = getColumnIndexOrThrow(_stmt,
            "clientSubmissionId")
        val _columnIndexOfExistingSiteId: Int = getColumnIndexOrThrow(_stmt, "existingSiteId")
        val _columnIndexOfSiteTypeCode: Int = getColumnIndexOrThrow(_stmt, "siteTypeCode")
        val _columnIndexOfExistingPhenomenonId: Int = getColumnIndexOrThrow(_stmt,
            "existingPhenomenonId")
        val _columnIndexOfPhenomenonTypeCode: Int = getColumnIndexOrThrow(_stmt,
            "phenomenonTypeCode")
        val _columnIndexOfObservedAtIso: Int = getColumnIndexOrThrow(_stmt, "observedAtIso")
        val _columnIndexOfObservedTimePrecision: Int = getColumnIndexOrThrow(_stmt,
            "observedTimePrecision")
        val _columnIndexOfDeviceCreatedAtIso: Int = getColumnIndexOrThrow(_stmt,
            "deviceCreatedAtIso")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracyM: Int = getColumnIndexOrThrow(_stmt, "accuracyM")
        val _columnIndexOfLocationConfidenceClass: Int = getColumnIndexOrThrow(_stmt,
            "locationConfidenceClass")
        val _columnIndexOfLocationMethod: Int = getColumnIndexOrThrow(_stmt, "locationMethod")
        val _columnIndexOfLocationCorrectedManually: Int = getColumnIndexOrThrow(_stmt,
            "locationCorrectedManually")
        val _columnIndexOfObservedManifestationCode: Int = getColumnIndexOrThrow(_stmt,
            "observedManifestationCode")
        val _columnIndexOfEvolutionPerceived: Int = getColumnIndexOrThrow(_stmt,
            "evolutionPerceived")
        val _columnIndexOfSeverityPerceived: Int = getColumnIndexOrThrow(_stmt, "severityPerceived")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfProtocolVersion: Int = getColumnIndexOrThrow(_stmt, "protocolVersion")
        val _columnIndexOfTaxonomyVersion: Int = getColumnIndexOrThrow(_stmt, "taxonomyVersion")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schemaVersion")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncErrorCode: Int = getColumnIndexOrThrow(_stmt, "syncErrorCode")
        val _columnIndexOfSyncRetryable: Int = getColumnIndexOrThrow(_stmt, "syncRetryable")
        val _columnIndexOfSyncAttemptCount: Int = getColumnIndexOrThrow(_stmt, "syncAttemptCount")
        val _columnIndexOfLastSyncAttemptAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "lastSyncAttemptAtMillis")
        val _columnIndexOfServerObservationId: Int = getColumnIndexOrThrow(_stmt,
            "serverObservationId")
        val _columnIndexOfServerSiteId: Int = getColumnIndexOrThrow(_stmt, "serverSiteId")
        val _columnIndexOfServerPhenomenonId: Int = getColumnIndexOrThrow(_stmt,
            "serverPhenomenonId")
        val _columnIndexOfProcessingStatus: Int = getColumnIndexOrThrow(_stmt, "processingStatus")
        val _columnIndexOfParticipantStatusLabel: Int = getColumnIndexOrThrow(_stmt,
            "participantStatusLabel")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfLocationNote: Int = getColumnIndexOrThrow(_stmt, "locationNote")
        val _result: MutableList<ObservationDraftEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ObservationDraftEntity
          val _tmpClientSubmissionId: String
          _tmpClientSubmissionId = _stmt.getText(_columnIndexOfClientSubmissionId)
          val _tmpExistingSiteId: String?
          if (_stmt.isNull(_columnIndexOfExistingSiteId)) {
            _tmpExistingSiteId = null
          } else {
            _tmpExistingSiteId = _stmt.getText(_columnIndexOfExistingSiteId)
          }
          val _tmpSiteTypeCode: String
          _tmpSiteTypeCode = _stmt.getText(_columnIndexOfSiteTypeCode)
          val _tmpExistingPhenomenonId: String?
          if (_stmt.isNull(_columnIndexOfExistingPhenomenonId)) {
            _tmpExistingPhenomenonId = null
          } else {
            _tmpExistingPhenomenonId = _stmt.getText(_columnIndexOfExistingPhenomenonId)
          }
          val _tmpPhenomenonTypeCode: String?
          if (_stmt.isNull(_columnIndexOfPhenomenonTypeCode)) {
            _tmpPhenomenonTypeCode = null
          } else {
            _tmpPhenomenonTypeCode = _stmt.getText(_columnIndexOfPhenomenonTypeCode)
          }
          val _tmpObservedAtIso: String
          _tmpObservedAtIso = _stmt.getText(_columnIndexOfObservedAtIso)
          val _tmpObservedTimePrecision: String
          _tmpObservedTimePrecision = _stmt.getText(_columnIndexOfObservedTimePrecision)
          val _tmpDeviceCreatedAtIso: String
          _tmpDeviceCreatedAtIso = _stmt.getText(_columnIndexOfDeviceCreatedAtIso)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAccuracyM: Double?
          if (_stmt.isNull(_columnIndexOfAccuracyM)) {
            _tmpAccuracyM = null
          } else {
            _tmpAccuracyM = _stmt.getDouble(_columnIndexOfAccuracyM)
          }
          val _tmpLocationConfidenceClass: String
          _tmpLocationConfidenceClass = _stmt.getText(_columnIndexOfLocationConfidenceClass)
          val _tmpLocationMethod: String
          _tmpLocationMethod = _stmt.getText(_columnIndexOfLocationMethod)
          val _tmpLocationCorrectedManually: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLocationCorrectedManually).toInt()
          _tmpLocationCorrectedManually = _tmp != 0
          val _tmpObservedManifestationCode: String
          _tmpObservedManifestationCode = _stmt.getText(_columnIndexOfObservedManifestationCode)
          val _tmpEvolutionPerceived: String
          _tmpEvolutionPerceived = _stmt.getText(_columnIndexOfEvolutionPerceived)
          val _tmpSeverityPerceived: String
          _tmpSeverityPerceived = _stmt.getText(_columnIndexOfSeverityPerceived)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpProtocolVersion: String
          _tmpProtocolVersion = _stmt.getText(_columnIndexOfProtocolVersion)
          val _tmpTaxonomyVersion: String
          _tmpTaxonomyVersion = _stmt.getText(_columnIndexOfTaxonomyVersion)
          val _tmpSchemaVersion: String
          _tmpSchemaVersion = _stmt.getText(_columnIndexOfSchemaVersion)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSyncErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSyncErrorCode)) {
            _tmpSyncErrorCode = null
          } else {
            _tmpSyncErrorCode = _stmt.getText(_columnIndexOfSyncErrorCode)
          }
          val _tmpSyncRetryable: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfSyncRetryable)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfSyncRetryable).toInt()
          }
          _tmpSyncRetryable = _tmp_1?.let { it != 0 }
          val _tmpSyncAttemptCount: Int
          _tmpSyncAttemptCount = _stmt.getLong(_columnIndexOfSyncAttemptCount).toInt()
          val _tmpLastSyncAttemptAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncAttemptAtMillis)) {
            _tmpLastSyncAttemptAtMillis = null
          } else {
            _tmpLastSyncAttemptAtMillis = _stmt.getLong(_columnIndexOfLastSyncAttemptAtMillis)
          }
          val _tmpServerObservationId: String?
          if (_stmt.isNull(_columnIndexOfServerObservationId)) {
            _tmpServerObservationId = null
          } else {
            _tmpServerObservationId = _stmt.getText(_columnIndexOfServerObservationId)
          }
          val _tmpServerSiteId: String?
          if (_stmt.isNull(_columnIndexOfServerSiteId)) {
            _tmpServerSiteId = null
          } else {
            _tmpServerSiteId = _stmt.getText(_columnIndexOfServerSiteId)
          }
          val _tmpServerPhenomenonId: String?
          if (_stmt.isNull(_columnIndexOfServerPhenomenonId)) {
            _tmpServerPhenomenonId = null
          } else {
            _tmpServerPhenomenonId = _stmt.getText(_columnIndexOfServerPhenomenonId)
          }
          val _tmpProcessingStatus: String?
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus)
          }
          val _tmpParticipantStatusLabel: String?
          if (_stmt.isNull(_columnIndexOfParticipantStatusLabel)) {
            _tmpParticipantStatusLabel = null
          } else {
            _tmpParticipantStatusLabel = _stmt.getText(_columnIndexOfParticipantStatusLabel)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpLocationNote: String?
          if (_stmt.isNull(_columnIndexOfLocationNote)) {
            _tmpLocationNote = null
          } else {
            _tmpLocationNote = _stmt.getText(_columnIndexOfLocationNote)
          }
          _item =
              ObservationDraftEntity(_tmpClientSubmissionId,_tmpExistingSiteId,_tmpSiteTypeCode,_tmpExistingPhenomenonId,_tmpPhenomenonTypeCode,_tmpObservedAtIso,_tmpObservedTimePrecision,_tmpDeviceCreatedAtIso,_tmpLatitude,_tmpLongitude,_tmpAccuracyM,_tmpLocationConfidenceClass,_tmpLocationMethod,_tmpLocationCorrectedManually,_tmpObservedManifestationCode,_tmpEvolutionPerceived,_tmpSeverityPerceived,_tmpDescription,_tmpProtocolVersion,_tmpTaxonomyVersion,_tmpSchemaVersion,_tmpSyncState,_tmpSyncErrorCode,_tmpSyncRetryable,_tmpSyncAttemptCount,_tmpLastSyncAttemptAtMillis,_tmpServerObservationId,_tmpServerSiteId,_tmpServerPhenomenonId,_tmpProcessingStatus,_tmpParticipantStatusLabel,_tmpCreatedAtMillis,_tmpLocationNote)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPendingForSync(): List<ObservationDraftEntity> = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String =
        "SELECT * FROM observation_drafts WHERE syncState IN ('QUEUED', 'SYNC_ERROR') AND (syncRetryable IS NULL OR syncRetryable = 1) ORDER BY createdAtMillis ASC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfClientSubmissionId: Int = getColumnIndexOrThrow(_stmt,
          "clientSubmissionId")
      val _columnIndexOfExistingSiteId: Int = getColumnIndexOrThrow(_stmt, "existingSiteId")
      val _columnIndexOfSiteTypeCode: Int = getColumnIndexOrThrow(_stmt, "siteTypeCode")
      val _columnIndexOfExistingPhenomenonId: Int = getColumnIndexOrThrow(_stmt,
          "existingPhenomenonId")
      val _columnIndexOfPhenomenonTypeCode: Int = getColumnIndexOrThrow(_stmt,
          "phenomenonTypeCode")
      val _columnIndexOfObservedAtIso: Int = getColumnIndexOrThrow(_stmt, "observedAtIso")
      val _columnIndexOfObservedTimePrecision: Int = getColumnIndexOrThrow(_stmt,
          "observedTimePrecision")
      val _columnIndexOfDeviceCreatedAtIso: Int = getColumnIndexOrThrow(_stmt, "deviceCreatedAtIso")
      val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
      val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
      val _columnIndexOfAccuracyM: Int = getColumnIndexOrThrow(_stmt, "accuracyM")
      val _columnIndexOfLocationConfidenceClass: Int = getColumnIndexOrThrow(_stmt,
          "locationConfidenceClass")
      val _columnIndexOfLocationMethod: Int = getColumnIndexOrThrow(_stmt, "locationMethod")
      val _columnIndexOfLocationCorrectedManually: Int = getColumnIndexOrThrow(_stmt,
          "locationCorrectedManually")
      val _columnIndexOfObservedManifestationCode: Int = getColumnIndexOrThrow(_stmt,
          "observedManifestationCode")
      val _columnIndexOfEvolutionPerceived: Int = getColumnIndexOrThrow(_stmt, "evolutionPerceived")
      val _columnIndexOfSeverityPerceived: Int = getColumnIndexOrThrow(_stmt, "severityPerceived")
      val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
      val _columnIndexOfProtocolVersion: Int = getColumnIndexOrThrow(_stmt, "protocolVersion")
      val _columnIndexOfTaxonomyVersion: Int = getColumnIndexOrThrow(_stmt, "taxonomyVersion")
      val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schemaVersion")
      val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
      val _columnIndexOfSyncErrorCode: Int = getColumnIndexOrThrow(_stmt, "syncErrorCode")
      val _columnIndexOfSyncRetryable: Int = getColumnIndexOrThrow(_stmt, "syncRetryable")
      val _columnIndexOfSyncAttemptCount: Int = getColumnIndexOrThrow(_stmt, "syncAttemptCount")
      val _columnIndexOfLastSyncAttemptAtMillis: Int = getColumnIndexOrThrow(_stmt,
          "lastSyncAttemptAtMillis")
      val _columnIndexOfServerObservationId: Int = getColumnIndexOrThrow(_stmt,
          "serverObservationId")
      val _columnIndexOfServerSiteId: Int = getColumnIndexOrThrow(_stmt, "serverSiteId")
      val _columnIndexOfServerPhenomenonId: Int = getColumnIndexOrThrow(_stmt,
          "serverPhenomenonId")
      val _columnIndexOfProcessingStatus: Int = getColumnIndexOrThrow(_stmt, "processingStatus")
      val _columnIndexOfParticipantStatusLabel: Int = getColumnIndexOrThrow(_stmt,
          "participantStatusLabel")
      val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
      val _columnIndexOfLocationNote: Int = getColumnIndexOrThrow(_stmt, "locationNote")
      val _result: MutableList<ObservationDraftEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ObservationDraftEntity
        val _tmpClientSubmissionId: String
        _tmpClientSubmissionId = _stmt.getText(_columnIndexOfClientSubmissionId)
        val _tmpExistingSiteId: String?
        if (_stmt.isNull(_columnIndexOfExistingSiteId)) {
          _tmpExistingSiteId = null
        } else {
          _tmpExistingSiteId = _stmt.getText(_columnIndexOfExistingSiteId)
        }
        val _tmpSiteTypeCode: String
        _tmpSiteTypeCode = _stmt.getText(_columnIndexOfSiteTypeCode)
        val _tmpExistingPhenomenonId: String?
        if (_stmt.isNull(_columnIndexOfExistingPhenomenonId)) {
          _tmpExistingPhenomenonId = null
        } else {
          _tmpExistingPhenomenonId = _stmt.getText(_columnIndexOfExistingPhenomenonId)
        }
        val _tmpPhenomenonTypeCode: String?
        if (_stmt.isNull(_columnIndexOfPhenomenonTypeCode)) {
          _tmpPhenomenonTypeCode = null
        } else {
          _tmpPhenomenonTypeCode = _stmt.getText(_columnIndexOfPhenomenonTypeCode)
        }
        val _tmpObservedAtIso: String
        _tmpObservedAtIso = _stmt.getText(_columnIndexOfObservedAtIso)
        val _tmpObservedTimePrecision: String
        _tmpObservedTimePrecision = _stmt.getText(_columnIndexOfObservedTimePrecision)
        val _tmpDeviceCreatedAtIso: String
        _tmpDeviceCreatedAtIso = _stmt.getText(_columnIndexOfDeviceCreatedAtIso)
        val _tmpLatitude: Double
        _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
        val _tmpLongitude: Double
        _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
        val _tmpAccuracyM: Double?
        if (_stmt.isNull(_columnIndexOfAccuracyM)) {
          _tmpAccuracyM = null
        } else {
          _tmpAccuracyM = _stmt.getDouble(_columnIndexOfAccuracyM)
        }
        val _tmpLocationConfidenceClass: String
        _tmpLocationConfidenceClass = _stmt.getText(_columnIndexOfLocationConfidenceClass)
        val _tmpLocationMethod: String
        _tmpLocationMethod = _stmt.getText(_columnIndexOfLocationMethod)
        val _tmpLocationCorrectedManually: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfLocationCorrectedManually).toInt()
        _tmpLocationCorrectedManually = _tmp != 0
        val _tmpObservedManifestationCode: String
        _tmpObservedManifestationCode = _stmt.getText(_columnIndexOfObservedManifestationCode)
        val _tmpEvolutionPerceived: String
        _tmpEvolutionPerceived = _stmt.getText(_columnIndexOfEvolutionPerceived)
        val _tmpSeverityPerceived: String
        _tmpSeverityPerceived = _stmt.getText(_columnIndexOfSeverityPerceived)
        val _tmpDescription: String?
        if (_stmt.isNull(_columnIndexOfDescription)) {
          _tmpDescription = null
        } else {
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
        }
        val _tmpProtocolVersion: String
        _tmpProtocolVersion = _stmt.getText(_columnIndexOfProtocolVersion)
        val _tmpTaxonomyVersion: String
        _tmpTaxonomyVersion = _stmt.getText(_columnIndexOfTaxonomyVersion)
        val _tmpSchemaVersion: String
        _tmpSchemaVersion = _stmt.getText(_columnIndexOfSchemaVersion)
        val _tmpSyncState: String
        _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
        val _tmpSyncErrorCode: String?
        if (_stmt.isNull(_columnIndexOfSyncErrorCode)) {
          _tmpSyncErrorCode = null
        } else {
          _tmpSyncErrorCode = _stmt.getText(_columnIndexOfSyncErrorCode)
        }
        val _tmpSyncRetryable: Boolean?
        val _tmp_1: Int?
        if (_stmt.isNull(_columnIndexOfSyncRetryable)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _stmt.getLong(_columnIndexOfSyncRetryable).toInt()
        }
        _tmpSyncRetryable = _tmp_1?.let { it != 0 }
        val _tmpSyncAttemptCount: Int
        _tmpSyncAttemptCount = _stmt.getLong(_columnIndexOfSyncAttemptCount).toInt()
        val _tmpLastSyncAttemptAtMillis: Long?
        if (_stmt.isNull(_columnIndexOfLastSyncAttemptAtMillis)) {
          _tmpLastSyncAttemptAtMillis = null
        } else {
          _tmpLastSyncAttemptAtMillis = _stmt.getLong(_columnIndexOfLastSyncAttemptAtMillis)
        }
        val _tmpServerObservationId: String?
        if (_stmt.isNull(_columnIndexOfServerObservationId)) {
          _tmpServerObservationId = null
        } else {
          _tmpServerObservationId = _stmt.getText(_columnIndexOfServerObservationId)
        }
        val _tmpServerSiteId: String?
        if (_stmt.isNull(_columnIndexOfServerSiteId)) {
          _tmpServerSiteId = null
        } else {
          _tmpServerSiteId = _stmt.getText(_columnIndexOfServerSiteId)
        }
        val _tmpServerPhenomenonId: String?
        if (_stmt.isNull(_columnIndexOfServerPhenomenonId)) {
          _tmpServerPhenomenonId = null
        } else {
          _tmpServerPhenomenonId = _stmt.getText(_columnIndexOfServerPhenomenonId)
        }
        val _tmpProcessingStatus: String?
        if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
          _tmpProcessingStatus = null
        } else {
          _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus)
        }
        val _tmpParticipantStatusLabel: String?
        if (_stmt.isNull(_columnIndexOfParticipantStatusLabel)) {
          _tmpParticipantStatusLabel = null
        } else {
          _tmpParticipantStatusLabel = _stmt.getText(_columnIndexOfParticipantStatusLabel)
        }
        val _tmpCreatedAtMillis: Long
        _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
        val _tmpLocationNote: String?
        if (_stmt.isNull(_columnIndexOfLocationNote)) {
          _tmpLocationNote = null
        } else {
          _tmpLocationNote = _stmt.getText(_columnIndexOfLocationNote)
        }
        _item =
            ObservationDraftEntity(_tmpClientSubmissionId,_tmpExistingSiteId,_tmpSiteTypeCode,_tmpExistingPhenomenonId,_tmpPhenomenonTypeCode,_tmpObservedAtIso,_tmpObservedTimePrecision,_tmpDeviceCreatedAtIso,_tmpLatitude,_tmpLongitude,_tmpAccuracyM,_tmpLocationConfidenceClass,_tmpLocationMethod,_tmpLocationCorrectedManually,_tmpObservedManifestationCode,_tmpEvolutionPerceived,_tmpSeverityPerceived,_tmpDescription,_tmpProtocolVersion,_tmpTaxonomyVersion,_tmpSchemaVersion,_tmpSyncState,_tmpSyncErrorCode,_tmpSyncRetryable,_tmpSyncAttemptCount,_tmpLastSyncAttemptAtMillis,_tmpServerObservationId,_tmpServerSiteId,_tmpServerPhenomenonId,_tmpProcessingStatus,_tmpParticipantStatusLabel,_tmpCreatedAtMillis,_tmpLocationNote)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun countUnsent(): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String =
        "SELECT COUNT(*) FROM observation_drafts WHERE syncState IN ('DRAFT', 'QUEUED', 'UPLOADING', 'SYNC_ERROR')"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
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

  public override suspend fun recoverInterrupted(): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE observation_drafts SET syncState = 'QUEUED' WHERE syncState = 'UPLOADING'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun updateSyncState(id: String, state: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String =
        "UPDATE observation_drafts SET syncState = ? WHERE clientSubmissionId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, state)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun markSynced(
    id: String,
    state: String,
    serverObservationId: String,
    serverSiteId: String?,
    serverPhenomenonId: String?,
    processingStatus: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE observation_drafts SET syncState = ?, serverObservationId = ?, serverSiteId = ?, serverPhenomenonId = ?, processingStatus = ? WHERE clientSubmissionId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, state)
      _argIndex = 2
      _stmt.bindText(_argIndex, serverObservationId)
      _argIndex = 3
      if (serverSiteId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, serverSiteId)
      }
      _argIndex = 4
      if (serverPhenomenonId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, serverPhenomenonId)
      }
      _argIndex = 5
      _stmt.bindText(_argIndex, processingStatus)
      _argIndex = 6
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun markSyncError(
    id: String,
    state: String,
    errorCode: String,
    retryable: Boolean,
    attemptAtMillis: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE observation_drafts SET syncState = ?, syncErrorCode = ?, syncRetryable = ?, syncAttemptCount = syncAttemptCount + 1, lastSyncAttemptAtMillis = ? WHERE clientSubmissionId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, state)
      _argIndex = 2
      _stmt.bindText(_argIndex, errorCode)
      _argIndex = 3
      val _tmp: Int = if (retryable) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 4
      _stmt.bindLong(_argIndex, attemptAtMillis)
      _argIndex = 5
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun requeueConsentRejected(): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE observation_drafts SET syncState = 'QUEUED', syncRetryable = NULL, syncErrorCode = NULL WHERE syncState = 'SYNC_ERROR' AND syncErrorCode = 'RESEARCH_CONSENT_REQUIRED'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun updateServerStatus(
    serverObservationId: String,
    processingStatus: String,
    participantStatusLabel: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE observation_drafts SET processingStatus = ?, participantStatusLabel = ? WHERE serverObservationId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, processingStatus)
      _argIndex = 2
      _stmt.bindText(_argIndex, participantStatusLabel)
      _argIndex = 3
      _stmt.bindText(_argIndex, serverObservationId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
