package pl.lorveno.kierowca.data.upload

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PhotoUploadDao_Impl(
  __db: RoomDatabase,
) : PhotoUploadDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPhotoUploadEntity: EntityInsertAdapter<PhotoUploadEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPhotoUploadEntity = object : EntityInsertAdapter<PhotoUploadEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `photo_uploads` (`clientRequestId`,`routeId`,`localPath`,`source`,`stage`,`workflowVersion`,`workflowStepId`,`workflowDocumentId`,`takenAt`,`latitude`,`longitude`,`locationAccuracyMeters`,`mimeType`,`size`,`contentSha256`,`status`,`progress`,`attemptCount`,`lastError`,`serverPhotoId`,`createdAtEpochMillis`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PhotoUploadEntity) {
        statement.bindText(1, entity.clientRequestId)
        statement.bindText(2, entity.routeId)
        statement.bindText(3, entity.localPath)
        statement.bindText(4, entity.source)
        statement.bindText(5, entity.stage)
        val _tmpWorkflowVersion: String? = entity.workflowVersion
        if (_tmpWorkflowVersion == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpWorkflowVersion)
        }
        val _tmpWorkflowStepId: String? = entity.workflowStepId
        if (_tmpWorkflowStepId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpWorkflowStepId)
        }
        val _tmpWorkflowDocumentId: String? = entity.workflowDocumentId
        if (_tmpWorkflowDocumentId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpWorkflowDocumentId)
        }
        val _tmpTakenAt: String? = entity.takenAt
        if (_tmpTakenAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpTakenAt)
        }
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(10)
        } else {
          statement.bindDouble(10, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(11)
        } else {
          statement.bindDouble(11, _tmpLongitude)
        }
        val _tmpLocationAccuracyMeters: Double? = entity.locationAccuracyMeters
        if (_tmpLocationAccuracyMeters == null) {
          statement.bindNull(12)
        } else {
          statement.bindDouble(12, _tmpLocationAccuracyMeters)
        }
        statement.bindText(13, entity.mimeType)
        statement.bindLong(14, entity.size)
        statement.bindText(15, entity.contentSha256)
        statement.bindText(16, entity.status)
        statement.bindLong(17, entity.progress.toLong())
        statement.bindLong(18, entity.attemptCount.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpLastError)
        }
        val _tmpServerPhotoId: String? = entity.serverPhotoId
        if (_tmpServerPhotoId == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpServerPhotoId)
        }
        statement.bindLong(21, entity.createdAtEpochMillis)
        statement.bindLong(22, entity.updatedAtEpochMillis)
      }
    }
  }

  public override suspend fun upsert(upload: PhotoUploadEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfPhotoUploadEntity.insert(_connection, upload)
  }

  public override suspend fun find(clientRequestId: String): PhotoUploadEntity? {
    val _sql: String = "SELECT * FROM photo_uploads WHERE clientRequestId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientRequestId)
        val _columnIndexOfClientRequestId: Int =
            getColumnIndexOrThrow(_stmt, "clientRequestId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfWorkflowVersion: Int = getColumnIndexOrThrow(_stmt, "workflowVersion")
        val _columnIndexOfWorkflowStepId: Int = getColumnIndexOrThrow(_stmt, "workflowStepId")
        val _columnIndexOfWorkflowDocumentId: Int =
            getColumnIndexOrThrow(_stmt, "workflowDocumentId")
        val _columnIndexOfTakenAt: Int = getColumnIndexOrThrow(_stmt, "takenAt")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLocationAccuracyMeters: Int =
            getColumnIndexOrThrow(_stmt, "locationAccuracyMeters")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfContentSha256: Int = getColumnIndexOrThrow(_stmt, "contentSha256")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfServerPhotoId: Int = getColumnIndexOrThrow(_stmt, "serverPhotoId")
        val _columnIndexOfCreatedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: PhotoUploadEntity?
        if (_stmt.step()) {
          val _tmpClientRequestId: String
          _tmpClientRequestId = _stmt.getText(_columnIndexOfClientRequestId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpWorkflowVersion: String?
          if (_stmt.isNull(_columnIndexOfWorkflowVersion)) {
            _tmpWorkflowVersion = null
          } else {
            _tmpWorkflowVersion = _stmt.getText(_columnIndexOfWorkflowVersion)
          }
          val _tmpWorkflowStepId: String?
          if (_stmt.isNull(_columnIndexOfWorkflowStepId)) {
            _tmpWorkflowStepId = null
          } else {
            _tmpWorkflowStepId = _stmt.getText(_columnIndexOfWorkflowStepId)
          }
          val _tmpWorkflowDocumentId: String?
          if (_stmt.isNull(_columnIndexOfWorkflowDocumentId)) {
            _tmpWorkflowDocumentId = null
          } else {
            _tmpWorkflowDocumentId = _stmt.getText(_columnIndexOfWorkflowDocumentId)
          }
          val _tmpTakenAt: String?
          if (_stmt.isNull(_columnIndexOfTakenAt)) {
            _tmpTakenAt = null
          } else {
            _tmpTakenAt = _stmt.getText(_columnIndexOfTakenAt)
          }
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLocationAccuracyMeters: Double?
          if (_stmt.isNull(_columnIndexOfLocationAccuracyMeters)) {
            _tmpLocationAccuracyMeters = null
          } else {
            _tmpLocationAccuracyMeters = _stmt.getDouble(_columnIndexOfLocationAccuracyMeters)
          }
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpContentSha256: String
          _tmpContentSha256 = _stmt.getText(_columnIndexOfContentSha256)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpServerPhotoId: String?
          if (_stmt.isNull(_columnIndexOfServerPhotoId)) {
            _tmpServerPhotoId = null
          } else {
            _tmpServerPhotoId = _stmt.getText(_columnIndexOfServerPhotoId)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result =
              PhotoUploadEntity(_tmpClientRequestId,_tmpRouteId,_tmpLocalPath,_tmpSource,_tmpStage,_tmpWorkflowVersion,_tmpWorkflowStepId,_tmpWorkflowDocumentId,_tmpTakenAt,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpMimeType,_tmpSize,_tmpContentSha256,_tmpStatus,_tmpProgress,_tmpAttemptCount,_tmpLastError,_tmpServerPhotoId,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeVisibleForRoute(routeId: String): Flow<List<PhotoUploadEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM photo_uploads
        |        WHERE routeId = ?
        |        AND status != 'CANCELLED'
        |        ORDER BY createdAtEpochMillis ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("photo_uploads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, routeId)
        val _columnIndexOfClientRequestId: Int =
            getColumnIndexOrThrow(_stmt, "clientRequestId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfWorkflowVersion: Int = getColumnIndexOrThrow(_stmt, "workflowVersion")
        val _columnIndexOfWorkflowStepId: Int = getColumnIndexOrThrow(_stmt, "workflowStepId")
        val _columnIndexOfWorkflowDocumentId: Int =
            getColumnIndexOrThrow(_stmt, "workflowDocumentId")
        val _columnIndexOfTakenAt: Int = getColumnIndexOrThrow(_stmt, "takenAt")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLocationAccuracyMeters: Int =
            getColumnIndexOrThrow(_stmt, "locationAccuracyMeters")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfContentSha256: Int = getColumnIndexOrThrow(_stmt, "contentSha256")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfServerPhotoId: Int = getColumnIndexOrThrow(_stmt, "serverPhotoId")
        val _columnIndexOfCreatedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MutableList<PhotoUploadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PhotoUploadEntity
          val _tmpClientRequestId: String
          _tmpClientRequestId = _stmt.getText(_columnIndexOfClientRequestId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpWorkflowVersion: String?
          if (_stmt.isNull(_columnIndexOfWorkflowVersion)) {
            _tmpWorkflowVersion = null
          } else {
            _tmpWorkflowVersion = _stmt.getText(_columnIndexOfWorkflowVersion)
          }
          val _tmpWorkflowStepId: String?
          if (_stmt.isNull(_columnIndexOfWorkflowStepId)) {
            _tmpWorkflowStepId = null
          } else {
            _tmpWorkflowStepId = _stmt.getText(_columnIndexOfWorkflowStepId)
          }
          val _tmpWorkflowDocumentId: String?
          if (_stmt.isNull(_columnIndexOfWorkflowDocumentId)) {
            _tmpWorkflowDocumentId = null
          } else {
            _tmpWorkflowDocumentId = _stmt.getText(_columnIndexOfWorkflowDocumentId)
          }
          val _tmpTakenAt: String?
          if (_stmt.isNull(_columnIndexOfTakenAt)) {
            _tmpTakenAt = null
          } else {
            _tmpTakenAt = _stmt.getText(_columnIndexOfTakenAt)
          }
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLocationAccuracyMeters: Double?
          if (_stmt.isNull(_columnIndexOfLocationAccuracyMeters)) {
            _tmpLocationAccuracyMeters = null
          } else {
            _tmpLocationAccuracyMeters = _stmt.getDouble(_columnIndexOfLocationAccuracyMeters)
          }
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpContentSha256: String
          _tmpContentSha256 = _stmt.getText(_columnIndexOfContentSha256)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpServerPhotoId: String?
          if (_stmt.isNull(_columnIndexOfServerPhotoId)) {
            _tmpServerPhotoId = null
          } else {
            _tmpServerPhotoId = _stmt.getText(_columnIndexOfServerPhotoId)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item =
              PhotoUploadEntity(_tmpClientRequestId,_tmpRouteId,_tmpLocalPath,_tmpSource,_tmpStage,_tmpWorkflowVersion,_tmpWorkflowStepId,_tmpWorkflowDocumentId,_tmpTakenAt,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpMimeType,_tmpSize,_tmpContentSha256,_tmpStatus,_tmpProgress,_tmpAttemptCount,_tmpLastError,_tmpServerPhotoId,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeQueuedUploads(): Flow<List<PhotoUploadEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM photo_uploads
        |        WHERE status != 'CONFIRMED'
        |        AND status != 'CANCELLED'
        |        ORDER BY createdAtEpochMillis ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("photo_uploads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientRequestId: Int =
            getColumnIndexOrThrow(_stmt, "clientRequestId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfWorkflowVersion: Int = getColumnIndexOrThrow(_stmt, "workflowVersion")
        val _columnIndexOfWorkflowStepId: Int = getColumnIndexOrThrow(_stmt, "workflowStepId")
        val _columnIndexOfWorkflowDocumentId: Int =
            getColumnIndexOrThrow(_stmt, "workflowDocumentId")
        val _columnIndexOfTakenAt: Int = getColumnIndexOrThrow(_stmt, "takenAt")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLocationAccuracyMeters: Int =
            getColumnIndexOrThrow(_stmt, "locationAccuracyMeters")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfContentSha256: Int = getColumnIndexOrThrow(_stmt, "contentSha256")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfServerPhotoId: Int = getColumnIndexOrThrow(_stmt, "serverPhotoId")
        val _columnIndexOfCreatedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MutableList<PhotoUploadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PhotoUploadEntity
          val _tmpClientRequestId: String
          _tmpClientRequestId = _stmt.getText(_columnIndexOfClientRequestId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpWorkflowVersion: String?
          if (_stmt.isNull(_columnIndexOfWorkflowVersion)) {
            _tmpWorkflowVersion = null
          } else {
            _tmpWorkflowVersion = _stmt.getText(_columnIndexOfWorkflowVersion)
          }
          val _tmpWorkflowStepId: String?
          if (_stmt.isNull(_columnIndexOfWorkflowStepId)) {
            _tmpWorkflowStepId = null
          } else {
            _tmpWorkflowStepId = _stmt.getText(_columnIndexOfWorkflowStepId)
          }
          val _tmpWorkflowDocumentId: String?
          if (_stmt.isNull(_columnIndexOfWorkflowDocumentId)) {
            _tmpWorkflowDocumentId = null
          } else {
            _tmpWorkflowDocumentId = _stmt.getText(_columnIndexOfWorkflowDocumentId)
          }
          val _tmpTakenAt: String?
          if (_stmt.isNull(_columnIndexOfTakenAt)) {
            _tmpTakenAt = null
          } else {
            _tmpTakenAt = _stmt.getText(_columnIndexOfTakenAt)
          }
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLocationAccuracyMeters: Double?
          if (_stmt.isNull(_columnIndexOfLocationAccuracyMeters)) {
            _tmpLocationAccuracyMeters = null
          } else {
            _tmpLocationAccuracyMeters = _stmt.getDouble(_columnIndexOfLocationAccuracyMeters)
          }
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpContentSha256: String
          _tmpContentSha256 = _stmt.getText(_columnIndexOfContentSha256)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpServerPhotoId: String?
          if (_stmt.isNull(_columnIndexOfServerPhotoId)) {
            _tmpServerPhotoId = null
          } else {
            _tmpServerPhotoId = _stmt.getText(_columnIndexOfServerPhotoId)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item =
              PhotoUploadEntity(_tmpClientRequestId,_tmpRouteId,_tmpLocalPath,_tmpSource,_tmpStage,_tmpWorkflowVersion,_tmpWorkflowStepId,_tmpWorkflowDocumentId,_tmpTakenAt,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpMimeType,_tmpSize,_tmpContentSha256,_tmpStatus,_tmpProgress,_tmpAttemptCount,_tmpLastError,_tmpServerPhotoId,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun confirmedForRoute(routeId: String): List<PhotoUploadEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM photo_uploads
        |        WHERE routeId = ?
        |        AND status = 'CONFIRMED'
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, routeId)
        val _columnIndexOfClientRequestId: Int =
            getColumnIndexOrThrow(_stmt, "clientRequestId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfWorkflowVersion: Int = getColumnIndexOrThrow(_stmt, "workflowVersion")
        val _columnIndexOfWorkflowStepId: Int = getColumnIndexOrThrow(_stmt, "workflowStepId")
        val _columnIndexOfWorkflowDocumentId: Int =
            getColumnIndexOrThrow(_stmt, "workflowDocumentId")
        val _columnIndexOfTakenAt: Int = getColumnIndexOrThrow(_stmt, "takenAt")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLocationAccuracyMeters: Int =
            getColumnIndexOrThrow(_stmt, "locationAccuracyMeters")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfContentSha256: Int = getColumnIndexOrThrow(_stmt, "contentSha256")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfServerPhotoId: Int = getColumnIndexOrThrow(_stmt, "serverPhotoId")
        val _columnIndexOfCreatedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MutableList<PhotoUploadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PhotoUploadEntity
          val _tmpClientRequestId: String
          _tmpClientRequestId = _stmt.getText(_columnIndexOfClientRequestId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpWorkflowVersion: String?
          if (_stmt.isNull(_columnIndexOfWorkflowVersion)) {
            _tmpWorkflowVersion = null
          } else {
            _tmpWorkflowVersion = _stmt.getText(_columnIndexOfWorkflowVersion)
          }
          val _tmpWorkflowStepId: String?
          if (_stmt.isNull(_columnIndexOfWorkflowStepId)) {
            _tmpWorkflowStepId = null
          } else {
            _tmpWorkflowStepId = _stmt.getText(_columnIndexOfWorkflowStepId)
          }
          val _tmpWorkflowDocumentId: String?
          if (_stmt.isNull(_columnIndexOfWorkflowDocumentId)) {
            _tmpWorkflowDocumentId = null
          } else {
            _tmpWorkflowDocumentId = _stmt.getText(_columnIndexOfWorkflowDocumentId)
          }
          val _tmpTakenAt: String?
          if (_stmt.isNull(_columnIndexOfTakenAt)) {
            _tmpTakenAt = null
          } else {
            _tmpTakenAt = _stmt.getText(_columnIndexOfTakenAt)
          }
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLocationAccuracyMeters: Double?
          if (_stmt.isNull(_columnIndexOfLocationAccuracyMeters)) {
            _tmpLocationAccuracyMeters = null
          } else {
            _tmpLocationAccuracyMeters = _stmt.getDouble(_columnIndexOfLocationAccuracyMeters)
          }
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpContentSha256: String
          _tmpContentSha256 = _stmt.getText(_columnIndexOfContentSha256)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpServerPhotoId: String?
          if (_stmt.isNull(_columnIndexOfServerPhotoId)) {
            _tmpServerPhotoId = null
          } else {
            _tmpServerPhotoId = _stmt.getText(_columnIndexOfServerPhotoId)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item =
              PhotoUploadEntity(_tmpClientRequestId,_tmpRouteId,_tmpLocalPath,_tmpSource,_tmpStage,_tmpWorkflowVersion,_tmpWorkflowStepId,_tmpWorkflowDocumentId,_tmpTakenAt,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpMimeType,_tmpSize,_tmpContentSha256,_tmpStatus,_tmpProgress,_tmpAttemptCount,_tmpLastError,_tmpServerPhotoId,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allUnsent(): List<PhotoUploadEntity> {
    val _sql: String =
        "SELECT * FROM photo_uploads WHERE status != 'CONFIRMED' AND status != 'CANCELLED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientRequestId: Int =
            getColumnIndexOrThrow(_stmt, "clientRequestId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfWorkflowVersion: Int = getColumnIndexOrThrow(_stmt, "workflowVersion")
        val _columnIndexOfWorkflowStepId: Int = getColumnIndexOrThrow(_stmt, "workflowStepId")
        val _columnIndexOfWorkflowDocumentId: Int =
            getColumnIndexOrThrow(_stmt, "workflowDocumentId")
        val _columnIndexOfTakenAt: Int = getColumnIndexOrThrow(_stmt, "takenAt")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLocationAccuracyMeters: Int =
            getColumnIndexOrThrow(_stmt, "locationAccuracyMeters")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfContentSha256: Int = getColumnIndexOrThrow(_stmt, "contentSha256")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfServerPhotoId: Int = getColumnIndexOrThrow(_stmt, "serverPhotoId")
        val _columnIndexOfCreatedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MutableList<PhotoUploadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PhotoUploadEntity
          val _tmpClientRequestId: String
          _tmpClientRequestId = _stmt.getText(_columnIndexOfClientRequestId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpWorkflowVersion: String?
          if (_stmt.isNull(_columnIndexOfWorkflowVersion)) {
            _tmpWorkflowVersion = null
          } else {
            _tmpWorkflowVersion = _stmt.getText(_columnIndexOfWorkflowVersion)
          }
          val _tmpWorkflowStepId: String?
          if (_stmt.isNull(_columnIndexOfWorkflowStepId)) {
            _tmpWorkflowStepId = null
          } else {
            _tmpWorkflowStepId = _stmt.getText(_columnIndexOfWorkflowStepId)
          }
          val _tmpWorkflowDocumentId: String?
          if (_stmt.isNull(_columnIndexOfWorkflowDocumentId)) {
            _tmpWorkflowDocumentId = null
          } else {
            _tmpWorkflowDocumentId = _stmt.getText(_columnIndexOfWorkflowDocumentId)
          }
          val _tmpTakenAt: String?
          if (_stmt.isNull(_columnIndexOfTakenAt)) {
            _tmpTakenAt = null
          } else {
            _tmpTakenAt = _stmt.getText(_columnIndexOfTakenAt)
          }
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLocationAccuracyMeters: Double?
          if (_stmt.isNull(_columnIndexOfLocationAccuracyMeters)) {
            _tmpLocationAccuracyMeters = null
          } else {
            _tmpLocationAccuracyMeters = _stmt.getDouble(_columnIndexOfLocationAccuracyMeters)
          }
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpContentSha256: String
          _tmpContentSha256 = _stmt.getText(_columnIndexOfContentSha256)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpServerPhotoId: String?
          if (_stmt.isNull(_columnIndexOfServerPhotoId)) {
            _tmpServerPhotoId = null
          } else {
            _tmpServerPhotoId = _stmt.getText(_columnIndexOfServerPhotoId)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item =
              PhotoUploadEntity(_tmpClientRequestId,_tmpRouteId,_tmpLocalPath,_tmpSource,_tmpStage,_tmpWorkflowVersion,_tmpWorkflowStepId,_tmpWorkflowDocumentId,_tmpTakenAt,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpMimeType,_tmpSize,_tmpContentSha256,_tmpStatus,_tmpProgress,_tmpAttemptCount,_tmpLastError,_tmpServerPhotoId,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allRecords(): List<PhotoUploadEntity> {
    val _sql: String = "SELECT * FROM photo_uploads"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientRequestId: Int =
            getColumnIndexOrThrow(_stmt, "clientRequestId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfWorkflowVersion: Int = getColumnIndexOrThrow(_stmt, "workflowVersion")
        val _columnIndexOfWorkflowStepId: Int = getColumnIndexOrThrow(_stmt, "workflowStepId")
        val _columnIndexOfWorkflowDocumentId: Int =
            getColumnIndexOrThrow(_stmt, "workflowDocumentId")
        val _columnIndexOfTakenAt: Int = getColumnIndexOrThrow(_stmt, "takenAt")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLocationAccuracyMeters: Int =
            getColumnIndexOrThrow(_stmt, "locationAccuracyMeters")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfContentSha256: Int = getColumnIndexOrThrow(_stmt, "contentSha256")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfServerPhotoId: Int = getColumnIndexOrThrow(_stmt, "serverPhotoId")
        val _columnIndexOfCreatedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MutableList<PhotoUploadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PhotoUploadEntity
          val _tmpClientRequestId: String
          _tmpClientRequestId = _stmt.getText(_columnIndexOfClientRequestId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpWorkflowVersion: String?
          if (_stmt.isNull(_columnIndexOfWorkflowVersion)) {
            _tmpWorkflowVersion = null
          } else {
            _tmpWorkflowVersion = _stmt.getText(_columnIndexOfWorkflowVersion)
          }
          val _tmpWorkflowStepId: String?
          if (_stmt.isNull(_columnIndexOfWorkflowStepId)) {
            _tmpWorkflowStepId = null
          } else {
            _tmpWorkflowStepId = _stmt.getText(_columnIndexOfWorkflowStepId)
          }
          val _tmpWorkflowDocumentId: String?
          if (_stmt.isNull(_columnIndexOfWorkflowDocumentId)) {
            _tmpWorkflowDocumentId = null
          } else {
            _tmpWorkflowDocumentId = _stmt.getText(_columnIndexOfWorkflowDocumentId)
          }
          val _tmpTakenAt: String?
          if (_stmt.isNull(_columnIndexOfTakenAt)) {
            _tmpTakenAt = null
          } else {
            _tmpTakenAt = _stmt.getText(_columnIndexOfTakenAt)
          }
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLocationAccuracyMeters: Double?
          if (_stmt.isNull(_columnIndexOfLocationAccuracyMeters)) {
            _tmpLocationAccuracyMeters = null
          } else {
            _tmpLocationAccuracyMeters = _stmt.getDouble(_columnIndexOfLocationAccuracyMeters)
          }
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpContentSha256: String
          _tmpContentSha256 = _stmt.getText(_columnIndexOfContentSha256)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpServerPhotoId: String?
          if (_stmt.isNull(_columnIndexOfServerPhotoId)) {
            _tmpServerPhotoId = null
          } else {
            _tmpServerPhotoId = _stmt.getText(_columnIndexOfServerPhotoId)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item =
              PhotoUploadEntity(_tmpClientRequestId,_tmpRouteId,_tmpLocalPath,_tmpSource,_tmpStage,_tmpWorkflowVersion,_tmpWorkflowStepId,_tmpWorkflowDocumentId,_tmpTakenAt,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpMimeType,_tmpSize,_tmpContentSha256,_tmpStatus,_tmpProgress,_tmpAttemptCount,_tmpLastError,_tmpServerPhotoId,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateStatus(
    clientRequestId: String,
    status: String,
    progress: Int,
    lastError: String?,
    attemptIncrement: Int,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE photo_uploads
        |        SET status = ?,
        |            progress = ?,
        |            lastError = ?,
        |            attemptCount = attemptCount + ?,
        |            updatedAtEpochMillis = ?
        |        WHERE clientRequestId = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, progress.toLong())
      _argIndex = 3
      if (lastError == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, lastError)
      }
      _argIndex = 4
      _stmt.bindLong(_argIndex, attemptIncrement.toLong())
      _argIndex = 5
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 6
      _stmt.bindText(_argIndex, clientRequestId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun markConfirmed(
    clientRequestId: String,
    serverPhotoId: String,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE photo_uploads
        |        SET status = 'CONFIRMED',
        |            progress = 100,
        |            lastError = NULL,
        |            serverPhotoId = ?,
        |            updatedAtEpochMillis = ?
        |        WHERE clientRequestId = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, serverPhotoId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindText(_argIndex, clientRequestId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun delete(clientRequestId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM photo_uploads WHERE clientRequestId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, clientRequestId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM photo_uploads"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
