package pl.lorveno.kierowca.testing

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part for the queues: WorkManager as its test driver (it takes the place of the one the
 * startup provider set up at app start) and a validated internet connection, which is what a phone
 * with signal reports.
 */
class WorkHost(private val context: Context) {
    init {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private val workManager get() = WorkManager.getInstance(context)

    /**
     * Meets the initial delay and the constraints of the unique work (the connection it waits for)
     * and waits until that run has ended or asked for a retry. CoroutineWorkers finish on their own
     * threads and post back to the main looper.
     */
    fun run(uniqueWorkName: String): WorkInfo {
        val pending = workManager.getWorkInfosForUniqueWork(uniqueWorkName).get().single { !it.state.isFinished }
        val id = pending.id
        WorkManagerTestInitHelper.getTestDriver(context)!!.apply { setInitialDelayMet(id) }.setAllConstraintsMet(id)
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = workManager.getWorkInfoById(id).get()!!
            if (info.state.isFinished || (info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > pending.runAttemptCount)) return info
            assertTrue("work $id still ${info.state}", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }
}
