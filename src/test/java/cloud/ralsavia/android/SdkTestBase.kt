package cloud.ralsavia.android

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import cloud.ralsavia.android.config.NotificationChannelConfig
import cloud.ralsavia.backend.PushBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app as the tests run it: the licence key in the manifest meta-data, WorkManager started the way
 * its initializer would, and the backend stand-in up.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {

    val app: Application = RuntimeEnvironment.getApplication()
    val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val backend = PushBackend()
    private val configuration = Configuration.Builder().build()
    private val workManager = WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), true)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The backend's record of this device. */
    val device: PushBackend.Device
        get() = backend.devices(LICENSE_KEY).single()

    @Before
    fun startApp() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("ralsaVia_licenseKey", LICENSE_KEY) }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        WorkManagerImpl.setDelegate(workManager)
    }

    @After
    fun stopApp() {
        scope.cancel()
        backend.close()
    }

    /** What the app does in Application.onCreate; returns once init's work and the workers' first runs reached the backend. */
    fun configureAndInit(channels: Map<String, String> = emptyMap()) {
        backend.channels = channels
        RalsaVia.configure(app, scope) {
            endpoint = backend.url
            notificationChannelConfig = NotificationChannelConfig("general", "General")
        }
        RalsaVia.init(app)
        waitUntil("init's work") { backend.devices(LICENSE_KEY).any { it.permission != null && it.tokens.size == 2 && it.pings.get() == 1 } }
    }

    /** Runs the main looper until [condition] holds, for at most ten seconds. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    companion object {
        const val LICENSE_KEY = "test-licence-key"
    }
}
