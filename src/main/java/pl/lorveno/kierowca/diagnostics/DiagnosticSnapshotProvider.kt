/*
 * Gathers a one-off diagnostic report on the app, the session, the device, the network,
 * permissions, background work and the local upload queue. capture moves to the IO dispatcher and
 * reads the token store, the Room database and several system services. It then builds a fixed
 * list of sections and splices the caller's runtimeSections in after the permissions section.
 * Secrets pass through secureIdentifierSummary or shortFingerprint, so only a length, a short
 * SHA-256 prefix and a tail appear.
 */
package pl.lorveno.kierowca.diagnostics

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import pl.lorveno.kierowca.data.DeviceInfoProvider
import pl.lorveno.kierowca.data.TokenStore
import pl.lorveno.kierowca.data.api.ApiFactory
import pl.lorveno.kierowca.data.upload.DriverDatabase

/**
 * Describes a secret without showing it. Null or blank input gives "brak". Otherwise the text
 * gives the length, the first 12 hex digits of the SHA-256 of the UTF-8 bytes, and the last four
 * characters. A 12-character token ending in 3456 reads "obecny, długość 12, SHA-256 <12 hex>,
 * końcówka …3456".
 */
fun secureIdentifierSummary(value: String?): String {
    if (value.isNullOrBlank()) return "brak"
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
        .take(12)
    return "obecny, długość ${value.length}, SHA-256 $digest, końcówka …${value.takeLast(4)}"
}

/**
 * Same SHA-256 hex encoding, cut to 10 digits, with no length or tail. It is used to compare
 * checksums between reports.
 */
internal fun shortFingerprint(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte) }
        .take(10)

internal fun statusSummary(statuses: List<String>): String =
    if (statuses.isEmpty()) {
        "0"
    } else {
        // Counts each distinct status and orders the counts by status name. For example, ["SENT",
        // "PENDING", "SENT"] becomes "PENDING: 1, SENT: 2".
        statuses.groupingBy { it }.eachCount().toSortedMap().entries
            .joinToString { (status, count) -> "$status: $count" }
    }

/**
 * Any status containing PERMANENT or CONFLICT makes the queue an Error. Any other non-empty list
 * is a Warning, so ["SENT"] still yields Warning, and only an empty list is Good.
 */
internal fun queueSeverity(statuses: List<String>): DiagnosticSeverity =
    when {
        statuses.any { "PERMANENT" in it || "CONFLICT" in it } -> DiagnosticSeverity.Error
        statuses.any { "FAILED" in it } || statuses.isNotEmpty() -> DiagnosticSeverity.Warning
        else -> DiagnosticSeverity.Good
    }

internal fun storageSummary(directory: File): String =
    "wolne ${formatBytes(directory.usableSpace)} z ${formatBytes(directory.totalSpace)}"

/**
 * Divides by 1024 until the value is below 1024 or the unit reaches TB, and prints one decimal
 * with a dot. For example, 1536 gives 1.5 KB and 5368709120 gives 5.0 GB. Values under 1024,
 * including negative ones, are printed as whole bytes.
 */
internal fun formatBytes(bytes: Long): String {
    if (bytes < 1024L) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    // Starts at -1 so the first division lands on KB. The early return guarantees at least one
    // division, so units is never indexed with -1.
    var unitIndex = -1
    while (value >= 1024 && unitIndex < units.lastIndex) {
        value /= 1024
        unitIndex += 1
    }
    return String.format(Locale.US, "%.1f %s", value, units[unitIndex])
}

internal fun yesNo(value: Boolean): String = if (value) "tak" else "nie"

class DiagnosticSnapshotProvider(
    private val context: Context,
) {
    private val database = DriverDatabase.get(context)
    private val tokenStore = TokenStore(context)

    /**
     * Runs on Dispatchers.IO because the database reads, the blocking WorkManager wait and the
     * file checks would otherwise block the caller. All raw data is read first and the sections
     * are built from those values.
     */
    suspend fun capture(runtimeSections: List<DiagnosticSection>): DiagnosticSnapshot = withContext(Dispatchers.IO) {
        val authToken = tokenStore.read()
        // Caps the FCM lookup at 5 seconds. On timeout, withTimeoutOrNull cancels
        // readFirebaseToken and returns null, which is replaced by a failure whose message gives
        // the timeout in whole seconds.
        val pushToken = withTimeoutOrNull(DIAGNOSTIC_FIREBASE_TIMEOUT_MS) {
            readFirebaseToken()
        } ?: Result.failure(IllegalStateException("timeout po ${DIAGNOSTIC_FIREBASE_TIMEOUT_MS / 1000} s"))
        val deviceInfo = DeviceInfoProvider(context, tokenStore).currentDeviceInfo()
        val network = currentNetworkEntries()
        val photos = database.photoUploadDao().allRecords()
        val sheets = database.dispatchSheetUploadDao().allRecords()
        val actions = database.routeActionDao().allUnsent()
        val points = database.routePointDao().allUnsent()
        val cache = database.driverCacheDao()
        val bootstrapCaches = cache.allBootstrapCaches()
        val routeCaches = cache.allRouteCaches()
        val syncStates = cache.allSyncStates()
        // Local paths of photo and dispatch sheet uploads, used by the queue section to count the
        // files still on disk and their total size.
        val files = (photos.map { it.localPath } + sheets.map { it.localPath }).map(::File)
        val workInfo = activeWorkInfo()
        val appInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // Uses the first registered Firebase app. When there is none, the three Firebase entries
        // show "brak".
        val firebase = FirebaseApp.getApps(context).firstOrNull()?.options
        val dbFile = context.getDatabasePath("driver-local-outbox.db")
        // Last errors from all four queues, with nulls and duplicates dropped so a repeated
        // failure appears once.
        val queueErrors = (photos.mapNotNull { it.lastError } + sheets.mapNotNull { it.lastError } + actions.mapNotNull { it.lastError } + points.mapNotNull { it.lastError })
            .distinct()

        val sections = listOf(
            DiagnosticSection(
                title = "Aplikacja",
                entries = listOf(
                    DiagnosticEntry("Pakiet", context.packageName),
                    DiagnosticEntry("Wersja", "1.0.80 (133)"),
                    DiagnosticEntry("Typ buildu", "release"),
                    DiagnosticEntry("Debug", yesNo(false)),
                    DiagnosticEntry("API", ApiFactory.baseUrl),
                    DiagnosticEntry("Reverb URL", "wss://driver-api.example/app/"),
                    DiagnosticEntry("Reverb app key", secureIdentifierSummary("")),
                    DiagnosticEntry("Firebase App ID", firebase?.applicationId ?: "brak"),
                    DiagnosticEntry("Firebase Project ID", firebase?.projectId ?: "brak"),
                    DiagnosticEntry("Firebase Sender ID", firebase?.gcmSenderId ?: "brak"),
                    DiagnosticEntry("Pierwsza instalacja", Instant.ofEpochMilli(appInfo.firstInstallTime).toString()),
                    DiagnosticEntry("Ostatnia aktualizacja", Instant.ofEpochMilli(appInfo.lastUpdateTime).toString()),
                ),
            ),
            DiagnosticSection(
                title = "Sesja i identyfikatory",
                entries = listOf(
                    DiagnosticEntry(
                        "Token sesji",
                        secureIdentifierSummary(authToken),
                        if (authToken == null) DiagnosticSeverity.Error else DiagnosticSeverity.Good,
                    ),
                    DiagnosticEntry(
                        "Token FCM",
                        pushToken.fold(
                            onSuccess = ::secureIdentifierSummary,
                            onFailure = { "Błąd odczytu: ${it.message ?: it.javaClass.simpleName}" },
                        ),
                    ),
                    DiagnosticEntry("Device ID", secureIdentifierSummary(deviceInfo.deviceId)),
                    DiagnosticEntry("Android ID", secureIdentifierSummary(deviceInfo.androidId)),
                    DiagnosticEntry("Numer seryjny", secureIdentifierSummary(deviceInfo.serialNumber)),
                ),
            ),
            DiagnosticSection(
                title = "Urządzenie",
                entries = listOf(
                    DiagnosticEntry("Producent", deviceInfo.manufacturer.orEmpty().ifBlank { "brak" }),
                    DiagnosticEntry("Marka / model", listOfNotNull(deviceInfo.brand, deviceInfo.model).joinToString(" ").ifBlank { "brak" }),
                    DiagnosticEntry("Device / product", listOfNotNull(deviceInfo.device, deviceInfo.product).joinToString(" / ").ifBlank { "brak" }),
                    DiagnosticEntry("Android", "${deviceInfo.androidVersion ?: "?"}, API ${deviceInfo.sdkInt}"),
                    DiagnosticEntry("Build fingerprint", Build.FINGERPRINT),
                    DiagnosticEntry("Sprzęt / bootloader", "${Build.HARDWARE} / ${Build.BOOTLOADER}"),
                    DiagnosticEntry("ABI", Build.SUPPORTED_ABIS.joinToString()),
                    DiagnosticEntry("Język", context.resources.configuration.locales.toLanguageTags().ifBlank { "brak" }),
                    DiagnosticEntry("Strefa czasowa", TimeZone.getDefault().id),
                    DiagnosticEntry("Pamięć aplikacji", storageSummary(context.filesDir)),
                    DiagnosticEntry("Pamięć współdzielona", storageSummary(Environment.getExternalStorageDirectory())),
                    DiagnosticEntry("RAM", memorySummary()),
                    DiagnosticEntry("Bateria", batterySummary()),
                ),
            ),
            DiagnosticSection("Sieć urządzenia", network),
            DiagnosticSection(
                title = "Uprawnienia i system",
                entries = listOf(
                    permissionEntry("Aparat", Manifest.permission.CAMERA),
                    permissionEntry("Lokalizacja dokładna", Manifest.permission.ACCESS_FINE_LOCATION),
                    permissionEntry("Lokalizacja przybliżona", Manifest.permission.ACCESS_COARSE_LOCATION),
                    notificationPermissionEntry(),
                    DiagnosticEntry("Powiadomienia systemowe", yesNo(NotificationManagerCompat.from(context).areNotificationsEnabled())),
                    DiagnosticEntry("Optymalizacja baterii wyłączona", yesNo(isIgnoringBatteryOptimizations())),
                    DiagnosticEntry("Kanały powiadomień", notificationChannelSummary()),
                ),
            ),
        ) + runtimeSections + listOf(
            DiagnosticSection(
                title = "WorkManager",
                entries = buildList {
                    // No pending work is Good, and any pending work is a Warning. When
                    // activeWorkInfo failed or timed out, the entry also reads 0 and Good.
                    add(DiagnosticEntry("Aktywne zadania", workInfo.size.toString(), if (workInfo.isEmpty()) DiagnosticSeverity.Good else DiagnosticSeverity.Warning))
                    // Labels each task with its tags cut after the last dot, sorted and joined, so
                    // com.example.UploadWorker shows as UploadWorker. Untagged work falls back to
                    // its id.
                    workInfo.forEach { info ->
                        add(DiagnosticEntry(info.tags.map { it.substringAfterLast('.') }.sorted().joinToString().ifBlank { info.id.toString() }, "${info.state}, próba ${info.runAttemptCount}, id ${info.id}"))
                    }
                },
            ),
            DiagnosticSection(
                title = "Lokalna kolejka",
                entries = listOf(
                    DiagnosticEntry("Zdjęcia", statusSummary(photos.map { it.status }), queueSeverity(photos.map { it.status })),
                    DiagnosticEntry("Karty spedycyjne", statusSummary(sheets.map { it.status }), queueSeverity(sheets.map { it.status })),
                    DiagnosticEntry("Akcje kursu", statusSummary(actions.map { it.status }), queueSeverity(actions.map { it.status })),
                    DiagnosticEntry("Punkty GPS", statusSummary(points.map { it.status }), queueSeverity(points.map { it.status })),
                    DiagnosticEntry("Pliki lokalne", "${files.count(File::exists)}/${files.size} obecnych, ${formatBytes(files.filter(File::exists).sumOf(File::length))}"),
                    DiagnosticEntry("Brakujące pliki", files.filter { !it.exists() }.joinToString { it.name }.ifBlank { "brak" }, if (files.all(File::exists)) DiagnosticSeverity.Good else DiagnosticSeverity.Error),
                    DiagnosticEntry(
                        "Błędy kolejki",
                        queueErrors.joinToString(" | ").ifBlank { "brak" },
                        if (queueErrors.isEmpty()) DiagnosticSeverity.Good else DiagnosticSeverity.Warning,
                    ),
                ),
            ),
            DiagnosticSection(
                title = "Cache i rewizje",
                entries = buildList {
                    // Shows -1 when the schema version could not be read.
                    add(DiagnosticEntry("Wersja schematu Room", databaseSchemaVersion().toString()))
                    // The size reads "brak" when the database file does not exist; the path is
                    // always shown.
                    add(DiagnosticEntry("Plik bazy", "${if (dbFile.exists()) formatBytes(dbFile.length()) else "brak"}, ${dbFile.absolutePath}"))
                    // The count comes first, then each cache as date@v<version>, with "?" for a
                    // null version. An empty list reads "0: brak".
                    add(DiagnosticEntry("Snapshoty list tras", "${bootstrapCaches.size}: ${bootstrapCaches.joinToString { "${it.date}@v${it.version ?: "?"}" }.ifBlank { "brak" }}"))
                    add(DiagnosticEntry("Snapshoty tras", "${routeCaches.size}: ${routeCaches.joinToString { "${it.routeId}@v${it.version ?: "?"}" }.ifBlank { "brak" }}"))
                    add(DiagnosticEntry("Scope synchronizacji", syncStates.size.toString()))
                    // One entry per sync state, labelled by its scope. The location is date and
                    // route joined with " / ", or "globalny" when both are null. It is followed by
                    // the version, a 10-digit checksum fingerprint and the save time.
                    syncStates.forEach { state ->
                        val scope = listOfNotNull(state.date, state.routeId).joinToString(" / ").ifBlank { "globalny" }
                        add(DiagnosticEntry(state.scope, "$scope, v${state.version}, checksum ${shortFingerprint(state.checksum)}, zapis ${Instant.ofEpochMilli(state.syncedAtEpochMillis)}"))
                    }
                },
            ),
        )
        // The timestamp is taken after all reads, so it marks the end of collection.
        DiagnosticSnapshot(System.currentTimeMillis(), sections)
    }

    /**
     * Describes only the active network. With no network, or unreadable capabilities, the section
     * is a single Error entry.
     */
    private fun currentNetworkEntries(): List<DiagnosticEntry> {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork
        val capabilities = network?.let(manager::getNetworkCapabilities) ?: return listOf(
            DiagnosticEntry("Aktywna sieć", "brak", DiagnosticSeverity.Error),
        )
        // Transports are listed in a fixed order, so a VPN over Wi-Fi shows "Wi-Fi, VPN". A
        // network with none of these five transports is reported as "inny".
        val transports = buildList {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("Wi-Fi")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("sieć komórkowa")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("Ethernet")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("VPN")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) add("Bluetooth")
        }.ifEmpty { listOf("inny") }
        val link = network?.let(manager::getLinkProperties)
        // Counts as verified only when both INTERNET and VALIDATED are present. A missing flag
        // makes the entry an Error, and the two raw flags below show which one is missing.
        val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        return listOf(
            DiagnosticEntry("Transport", transports.joinToString()),
            DiagnosticEntry("Internet zweryfikowany", yesNo(validated), if (validated) DiagnosticSeverity.Good else DiagnosticSeverity.Error),
            DiagnosticEntry("NET_CAPABILITY_INTERNET", yesNo(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))),
            DiagnosticEntry("NET_CAPABILITY_VALIDATED", yesNo(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))),
            DiagnosticEntry("Sieć mierzona", yesNo(!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))),
            DiagnosticEntry(
                "Roaming",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) yesNo(!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) else "niedostępne",
            ),
            DiagnosticEntry("Pasmo downstream / upstream", "${capabilities.linkDownstreamBandwidthKbps} / ${capabilities.linkUpstreamBandwidthKbps} kb/s"),
            DiagnosticEntry("Interfejs", link?.interfaceName ?: "brak"),
            DiagnosticEntry("Adresy IP", link?.linkAddresses?.joinToString()?.ifBlank { "brak" } ?: "brak"),
            DiagnosticEntry("DNS", link?.dnsServers?.joinToString { address -> address.hostAddress ?: address.toString() }?.ifBlank { "brak" } ?: "brak"),
            DiagnosticEntry("MTU", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) link?.mtu?.toString() ?: "brak" else "niedostępne"),
            DiagnosticEntry("Proxy", link?.httpProxy?.toString() ?: "brak"),
        )
    }

    /**
     * Asks for enqueued, running and blocked work and waits at most 3 seconds on the future. Any
     * failure, including that timeout, gives an empty list.
     */
    private fun activeWorkInfo(): List<WorkInfo> = runCatching {
        val query = WorkQuery.Builder
            .fromStates(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED))
            .build()
        WorkManager.getInstance(context).getWorkInfos(query).get(3, TimeUnit.SECONDS)
    }.getOrDefault(emptyList())

    private fun databaseSchemaVersion(): Int = runCatching {
        database.openHelper.readableDatabase.query("PRAGMA user_version").use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else -1
        }
    }.getOrDefault(-1)

    private fun memorySummary(): String {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memory = ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
        return "wolne ${formatBytes(memory.availMem)} z ${formatBytes(memory.totalMem)}, niski stan: ${yesNo(memory.lowMemory)}"
    }

    private fun batterySummary(): String {
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // A negative capacity is treated as unavailable and shown as "brak".
        val level = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            .takeIf { it >= 0 }?.let { "$it%" } ?: "brak"
        return "$level, ładowanie: ${yesNo(manager.isCharging)}"
    }

    /**
     * Lists each channel as id:importance, using the numeric importance constant; no channels
     * gives "0".
     */
    private fun notificationChannelSummary(): String {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channels = manager.notificationChannels
        if (channels.isEmpty()) return "0"
        return channels.joinToString { "${it.id}:${it.importance}" }
    }

    /**
     * A granted permission is Good; anything else is a Warning rather than an Error.
     */
    private fun permissionEntry(label: String, permission: String): DiagnosticEntry {
        val granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        return DiagnosticEntry(label, if (granted) "przyznane" else "brak", if (granted) DiagnosticSeverity.Good else DiagnosticSeverity.Warning)
    }

    /**
     * POST_NOTIFICATIONS exists only from Android 13 (TIRAMISU), so older versions get a neutral
     * note instead of a check.
     */
    private fun notificationPermissionEntry(): DiagnosticEntry =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionEntry("Uprawnienie powiadomień", Manifest.permission.POST_NOTIFICATIONS)
        } else {
            DiagnosticEntry("Uprawnienie powiadomień", "niewymagane na tej wersji Androida")
        }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        val manager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return manager.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Turns the FCM token Task into a suspending Result instead of throwing. If fetching the task
     * throws, the failure is resumed at once; otherwise the listener resumes with the token or the
     * task's exception. The isActive check stops a late completion from resuming a continuation
     * that the timeout in capture has already cancelled.
     */
    private suspend fun readFirebaseToken(): Result<String> = suspendCancellableCoroutine { continuation ->
        runCatching { FirebaseMessaging.getInstance().token }
            .onFailure { continuation.resume(Result.failure(it)) }
            .onSuccess { task ->
            task.addOnCompleteListener { completed ->
                if (continuation.isActive) {
                    continuation.resume(
                        if (completed.isSuccessful) Result.success(completed.result) else Result.failure(completed.exception ?: IllegalStateException("Nieznany błąd FCM")),
                    )
                }
            }
        }
    }

    private companion object {
        const val DIAGNOSTIC_FIREBASE_TIMEOUT_MS = 5_000L
    }
}
