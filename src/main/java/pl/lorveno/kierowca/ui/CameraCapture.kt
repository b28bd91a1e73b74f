package pl.lorveno.kierowca.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.lorveno.kierowca.data.PhotoUploadMetadata

/**
 * A new empty file in the cache for the camera app to write into, handed out through the app's
 * FileProvider (res/xml/file_paths.xml), since another app cannot open a file:// path of ours.
 */
internal fun createCameraUri(context: Context): Uri {
    val file = File(File(context.cacheDir, "camera").apply { mkdirs() }, "photo-${UUID.randomUUID()}.jpg")
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/**
 * The permissions a capture still lacks: the camera, and precise location when the company wants
 * photos placed precisely. An empty array means the camera may open at once.
 */
internal fun cameraCapturePermissions(context: Context, requirePreciseLocation: Boolean): Array<String> =
    listOfNotNull(
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION.takeIf { requirePreciseLocation },
    ).filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        .toTypedArray()

/**
 * Where the phone is when the camera opens: the newest last-known fix of the providers the granted
 * permissions allow (GPS only with precise location). Without a permission or a fix the location
 * stays empty; takenAt is now, and the callers stamp it again at capture.
 */
internal suspend fun cameraPhotoMetadata(context: Context): PhotoUploadMetadata = withContext(Dispatchers.IO) {
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    val coarse = fine || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    val manager = context.getSystemService(LocationManager::class.java)
    val location: Location? = if (manager == null || !coarse) {
        null
    } else {
        listOfNotNull(LocationManager.GPS_PROVIDER.takeIf { fine }, LocationManager.NETWORK_PROVIDER)
            .filter { it in manager.allProviders }
            .mapNotNull { provider -> manager.getLastKnownLocation(provider) }
            .maxByOrNull { it.time }
    }
    PhotoUploadMetadata(
        takenAt = Instant.now().toString(),
        latitude = location?.latitude,
        longitude = location?.longitude,
        locationAccuracyMeters = location?.takeIf { it.hasAccuracy() }?.accuracy?.toDouble(),
    )
}
