package pl.lorveno.kierowca.data.upload

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress(
    names = [
        "UNCHECKED_CAST",
        "DEPRECATION",
        "REDUNDANT_PROJECTION",
        "REMOVAL",
    ],
)
public class DispatchSheetUploadDao_Impl(
    __db: RoomDatabase,
) : DispatchSheetUploadDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDispatchSheetUploadEntity:
      EntityInsertAdapter<DispatchSheetUploadEntity>
    init {
    this.__db = __db
    this.__insertAdapterOfDispatchSheetUploadEntity = object :
        EntityInsertAdapter<DispatchSheetUploadEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `dispatch_sheet_uploads` (`clientRequestId`,`workDate`,`replacePhotoId`,`localPath`,`source`,`takenAt`,`latitude`,`longitude`,`locationAccuracyMeters`,`mimeType`,`size`,`contentSha256`,`status`,`progress`,`attemptCount`,`lastError`,`serverPhotoId`,`createdAtEpochMillis`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DispatchSheetUploadEntity) {
        statement.bindText(1, entity.clientRequestId)
        statement.bindText(2, entity.workDate)
        val _tmpReplacePhotoId: String? = entity.replacePhotoId
        if (_tmpReplacePhotoId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpReplacePhotoId)
        }
        statement.bindText(4, entity.localPath)
        statement.bindText(5, entity.source)
        val _tmpTakenAt: String? = entity.takenAt
        if (_tmpTakenAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTakenAt)
        }
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpLongitude)
        }
        val _tmpLocationAccuracyMeters: Double? = entity.locationAccuracyMeters
        if (_tmpLocationAccuracyMeters == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpLocationAccuracyMeters)
        }
        statement.bindText(10, entity.mimeType)
        statement.bindLong(11, entity.size)
        statement.bindText(12, entity.contentSha256)
        statement.bindText(13, entity.status)
        statement.bindLong(14, entity.progress.toLong())
        statement.bindLong(15, entity.attemptCount.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpLastError)
        }
        val _tmpServerPhotoId: String? = entity.serverPhotoId
        if (_tmpServerPhotoId == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpServerPhotoId)
        }
        statement.bindLong(18, entity.createdAtEpochMillis)
        statement.bindLong(19, entity.updatedAtEpochMillis)
      }
    }
  }

  public override suspend fun upsert(upload: DispatchSheetUploadEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDispatchSheetUploadEntity.insert(_connection, upload)
  }

  public override suspend fun find(clientRequestId: String): DispatchSheetUploadEntity? {
    val _sql: String = "SELECT * FROM dispatch_sheet_uploads WHERE clientRequestId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, clientRequestId)
        val _columnIndexOfClientRequestId: Int =
            getColumnIndexOrThrow(_stmt, "clientRequestId")
        val _columnIndexOfWorkDate: Int = getColumnIndexOrThrow(_stmt, "workDate")
        val _columnIndexOfReplacePhotoId: Int = getColumnIndexOrThrow(_stmt, "replacePhotoId")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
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
        val _result: DispatchSheetUploadEntity?
        if (_stmt.step()) {
          val _tmpClientRequestId: String
          _tmpClientRequestId = _stmt.getText(_columnIndexOfClientRequestId)
          val _tmpWorkDate: String
          _tmpWorkDate = _stmt.getText(_columnIndexOfWorkDate)
          val _tmpReplacePhotoId: String?
          if (_stmt.isNull(_columnIndexOfReplacePhotoId)) {
            _tmpReplacePhotoId = null
          } else {
            _tmpReplacePhotoId = _stmt.getText(_columnIndexOfReplacePhotoId)
          }
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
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
          _result = DispatchSheetUploadEntity(_tmpClientRequestId,_tmpWorkDate,_tmpReplacePhotoId,_tmpLocalPath,_tmpSource,_tmpTakenAt,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpMimeType,_tmpSize,_tmpContentSha256,_tmpStatus,_tmpProgress,_tmpAttemptCount,_tmpLastError,_tmpServerPhotoId,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allUnsent(): List<DispatchSheetUploadEntity> {
    val _sql: String = "SELECT * FROM dispatch_sheet_uploads WHERE status != 'CONFIRMED' AND status != 'CANCELLED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientRequestId: Int =
            getColumnIndexOrThrow(_stmt, "clientRequestId")
        val _columnIndexOfWorkDate: Int = getColumnIndexOrThrow(_stmt, "workDate")
        val _columnIndexOfReplacePhotoId: Int = getColumnIndexOrThrow(_stmt, "replacePhotoId")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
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
        val _result: MutableList<DispatchSheetUploadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DispatchSheetUploadEntity
          val _tmpClientRequestId: String
          _tmpClientRequestId = _stmt.getText(_columnIndexOfClientRequestId)
          val _tmpWorkDate: String
          _tmpWorkDate = _stmt.getText(_columnIndexOfWorkDate)
          val _tmpReplacePhotoId: String?
          if (_stmt.isNull(_columnIndexOfReplacePhotoId)) {
            _tmpReplacePhotoId = null
          } else {
            _tmpReplacePhotoId = _stmt.getText(_columnIndexOfReplacePhotoId)
          }
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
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
              DispatchSheetUploadEntity(_tmpClientRequestId,_tmpWorkDate,_tmpReplacePhotoId,_tmpLocalPath,_tmpSource,_tmpTakenAt,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpMimeType,_tmpSize,_tmpContentSha256,_tmpStatus,_tmpProgress,_tmpAttemptCount,_tmpLastError,_tmpServerPhotoId,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allRecords(): List<DispatchSheetUploadEntity> {
    val _sql: String = "SELECT * FROM dispatch_sheet_uploads"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientRequestId: Int =
            getColumnIndexOrThrow(_stmt, "clientRequestId")
        val _columnIndexOfWorkDate: Int = getColumnIndexOrThrow(_stmt, "workDate")
        val _columnIndexOfReplacePhotoId: Int = getColumnIndexOrThrow(_stmt, "replacePhotoId")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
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
        val _result: MutableList<DispatchSheetUploadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DispatchSheetUploadEntity
          val _tmpClientRequestId: String
          _tmpClientRequestId = _stmt.getText(_columnIndexOfClientRequestId)
          val _tmpWorkDate: String
          _tmpWorkDate = _stmt.getText(_columnIndexOfWorkDate)
          val _tmpReplacePhotoId: String?
          if (_stmt.isNull(_columnIndexOfReplacePhotoId)) {
            _tmpReplacePhotoId = null
          } else {
            _tmpReplacePhotoId = _stmt.getText(_columnIndexOfReplacePhotoId)
          }
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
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
              DispatchSheetUploadEntity(_tmpClientRequestId,_tmpWorkDate,_tmpReplacePhotoId,_tmpLocalPath,_tmpSource,_tmpTakenAt,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpMimeType,_tmpSize,_tmpContentSha256,_tmpStatus,_tmpProgress,_tmpAttemptCount,_tmpLastError,_tmpServerPhotoId,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeUnsentCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM dispatch_sheet_uploads WHERE status != 'CONFIRMED' AND status != 'CANCELLED'"
    return createFlow(__db, false, arrayOf("dispatch_sheet_uploads")) { _connection ->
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
  }

  public override fun observeVisibleForWorkDate(workDate: String): Flow<List<DispatchSheetUploadEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM dispatch_sheet_uploads
        |        WHERE workDate = ?
        |        AND status != 'CANCELLED'
        |        ORDER BY createdAtEpochMillis ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("dispatch_sheet_uploads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, workDate)
        val _columnIndexOfClientRequestId: Int =
            getColumnIndexOrThrow(_stmt, "clientRequestId")
        val _columnIndexOfWorkDate: Int = getColumnIndexOrThrow(_stmt, "workDate")
        val _columnIndexOfReplacePhotoId: Int = getColumnIndexOrThrow(_stmt, "replacePhotoId")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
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
        val _result: MutableList<DispatchSheetUploadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DispatchSheetUploadEntity
          val _tmpClientRequestId: String
          _tmpClientRequestId = _stmt.getText(_columnIndexOfClientRequestId)
          val _tmpWorkDate: String
          _tmpWorkDate = _stmt.getText(_columnIndexOfWorkDate)
          val _tmpReplacePhotoId: String?
          if (_stmt.isNull(_columnIndexOfReplacePhotoId)) {
            _tmpReplacePhotoId = null
          } else {
            _tmpReplacePhotoId = _stmt.getText(_columnIndexOfReplacePhotoId)
          }
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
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
              DispatchSheetUploadEntity(_tmpClientRequestId,_tmpWorkDate,_tmpReplacePhotoId,_tmpLocalPath,_tmpSource,_tmpTakenAt,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpMimeType,_tmpSize,_tmpContentSha256,_tmpStatus,_tmpProgress,_tmpAttemptCount,_tmpLastError,_tmpServerPhotoId,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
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
  ) {
    val _sql: String = """
        |
        |        UPDATE dispatch_sheet_uploads
        |        SET status = ?,
        |            progress = ?,
        |            lastError = ?,
        |            attemptCount = attemptCount + ?,
        |            updatedAtEpochMillis = ?
        |        WHERE clientRequestId = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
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
  }

  public override suspend fun markConfirmed(
    clientRequestId: String,
    serverPhotoId: String,
    updatedAt: Long,
  ) {
    val _sql: String = """
        |
        |        UPDATE dispatch_sheet_uploads
        |        SET status = 'CONFIRMED',
        |            progress = 100,
        |            lastError = NULL,
        |            serverPhotoId = ?,
        |            updatedAtEpochMillis = ?
        |        WHERE clientRequestId = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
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
  }

  public override suspend fun delete(clientRequestId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM dispatch_sheet_uploads WHERE clientRequestId = ?"
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        bindText(_argIndex, clientRequestId)
        step()
      } finally {
        close()
      }
    }
  }

  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM dispatch_sheet_uploads"
    _connection.prepare(_sql).apply {
      try {
        step()
      } finally {
        close()
      }
    }
  }

  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
