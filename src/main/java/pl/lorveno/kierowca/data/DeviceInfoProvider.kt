/*
 * Builds a snapshot of the current handset for the driver account. It combines the device id held
 * in TokenStore with Android build constants and the secure Android ID.
 */
package pl.lorveno.kierowca.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import pl.lorveno.kierowca.data.model.DriverDeviceInfo

class DeviceInfoProvider(
    private val context: Context,
    private val tokenStore: TokenStore
) {
    /**
     * Suspends while TokenStore supplies the device id; the other fields are read synchronously
     * from Settings and Build.
     */
    suspend fun currentDeviceInfo(): DriverDeviceInfo {
        val deviceId = tokenStore.deviceId()
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        return DriverDeviceInfo(
            deviceId = deviceId,
            androidId = androidId,
            brand = Build.BRAND,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            device = Build.DEVICE,
            product = Build.PRODUCT,
            androidVersion = Build.VERSION.RELEASE,
            sdkInt = Build.VERSION.SDK_INT,
            appVersion = "1.0.80",
            serialNumber = null
        )
    }
}
