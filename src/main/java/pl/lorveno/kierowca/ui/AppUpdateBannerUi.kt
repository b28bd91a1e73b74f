package pl.lorveno.kierowca.ui

import pl.lorveno.kierowca.data.model.AppUpdateDto
import pl.lorveno.kierowca.update.PlayAppUpdateState

/**
 * What the update banner shows. downloaded means Play already holds the new build, so the action
 * installs it instead of starting the update flow.
 */
internal data class AppUpdateBannerUi(
    val title: String,
    val message: String,
    val actionLabel: String,
    val required: Boolean,
    val downloaded: Boolean,
    val playStoreUrl: String?,
)

/**
 * Joins the server's offer (bootstrap appUpdate) with what Play reports; null when neither knows a
 * newer build. The server sends the offer only to older builds, but a bootstrap read from the cache
 * can still carry one that this build already satisfies, so its version code is compared here.
 */
internal fun appUpdateBannerUi(
    serverUpdate: AppUpdateDto?,
    playUpdate: PlayAppUpdateState,
    installedVersionCode: Long,
): AppUpdateBannerUi? {
    val serverOffer = serverUpdate?.takeIf { (it.latestVersionCode ?: Int.MAX_VALUE) > installedVersionCode }
    val required = serverOffer != null && serverOffer.minimumSupportedVersionCode > installedVersionCode
    val playStoreUrl = serverOffer?.playStoreUrl
    if (playUpdate.downloaded) {
        return AppUpdateBannerUi(
            title = "Aktualizacja pobrana",
            message = "Zainstaluj ją teraz. Aplikacja uruchomi się ponownie.",
            actionLabel = "Zainstaluj",
            required = required,
            downloaded = true,
            playStoreUrl = playStoreUrl,
        )
    }
    if (serverOffer == null && !playUpdate.updateAvailable) return null
    val version = serverOffer?.latestVersionName?.let { " $it" }.orEmpty()
    return AppUpdateBannerUi(
        title = if (required) "Wymagana aktualizacja$version" else "Dostępna aktualizacja$version",
        message = if (required) {
            "Ta wersja aplikacji nie jest już obsługiwana. Zaktualizuj ją, aby dalej pracować."
        } else {
            "Nowa wersja aplikacji jest gotowa w Sklepie Play."
        },
        actionLabel = "Aktualizuj",
        required = required,
        downloaded = false,
        playStoreUrl = playStoreUrl,
    )
}
