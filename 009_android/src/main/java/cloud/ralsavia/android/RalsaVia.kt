/*
 * Wires a push SDK into an Android app, with app-wide state held in one singleton. configure
 * builds the push service, the storages and the notification handler, and starts a collector that
 * runs queued work strictly one job at a time. init and the public tag, report, opt-out and
 * permission calls hand suspend blocks to sendIntoFlow. A process lifecycle observer starts a
 * periodic storage sync on resume and cancels it on pause. configure must run first: until then
 * applicationScope is null, so queued calls are silently dropped, and the lateinit fields are
 * unset.
 */
package cloud.ralsavia.android

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import cloud.ralsavia.android.config.Config
import cloud.ralsavia.android.handler.CommandHandler
import cloud.ralsavia.android.handler.NotificationHandler
import cloud.ralsavia.android.message.NotificationWrapper
import cloud.ralsavia.core.PushService
import cloud.ralsavia.core.SDKConnector
import cloud.ralsavia.core.syncTimeout
import cloud.ralsavia.core.data.http.Result
import cloud.ralsavia.core.data.model.EZTag
import cloud.ralsavia.core.data.model.Report
import cloud.ralsavia.core.data.model.enums.PushPermission
import cloud.ralsavia.core.preference.KMMPreference
import cloud.ralsavia.core.storage.OptOutStorage
import cloud.ralsavia.core.storage.ReportStorage
import cloud.ralsavia.core.storage.TagStorage
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

@SuppressLint("StaticFieldLeak")
object RalsaVia {
    /**
     * Assigned only at the end of configure, so reading these earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var pushService: PushService
    private var sdkConnector: SDKConnector? = null
    internal lateinit var tagStorage: TagStorage
    internal lateinit var reportStorage: ReportStorage
    internal lateinit var optOutStorage: OptOutStorage

    /**
     * Stays null until configure; while null, sendIntoFlow drops blocks and startSynchronize
     * launches nothing.
     */
    private var applicationScope: CoroutineScope? = null

    private var defaultHandler: NotificationHandler? = null

    /**
     * Attached to every coroutine launched here; it only logs the exception and its context.
     */
    private val exceptionHandler = CoroutineExceptionHandler { context, exception ->
        EZLog.e("CoroutineExceptionHandler got $exception. in $context")
    }

    /**
     * Registered on ProcessLifecycleOwner, so pause and resume reflect the whole app going to
     * background or foreground, not a single screen.
     */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onPause(owner: LifecycleOwner) {
            stopSynchronize()
        }

        override fun onResume(owner: LifecycleOwner) {
            startSynchronize()
        }
    }

    /**
     * An empty license key is only logged; a PushService is still built from the same connector.
     */
    private fun createPushService(sdkConnector: SDKConnector): PushService {
        val licenseKey = sdkConnector.licenseKey
        if (licenseKey.isEmpty()) {
            EZLog.e(
                "licenseKey is empty. " +
                    "Probably you forgot to define a ralsaVia_licenseKey string in the manifest: " +
                    "\n<meta-data " +
                    "android:name=\"ralsaVia_licenseKey\"" +
                    " android:value=\"yourLicenseKey\" />"
            )
        } else {
            // Only the first four characters are logged; the rest is masked.
            EZLog.d("licenseKey: ${licenseKey.take(4)}****")
        }

        return PushService(sdkConnector)
    }

    /**
     * Holds the one running sync loop; startSynchronize cancels it before launching a replacement.
     */
    internal var syncJob: Job? = null


    // Make all requests go through one gate at a time
    internal val sequentialFlow = MutableSharedFlow<Job>(
        replay = 1,
        extraBufferCapacity = 200,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Keyed by command type; registering the same type again replaces the earlier handler.
     */
    internal val registeredCustomHandlers = HashMap<String, CommandHandler<*>>()

    /**
     * The empty channel values are replaced in configure by the package name and "Notifications"
     * before the caller's lambda can override them.
     */
    internal var defaultConfig = Config(channelId = "", channelName = "", icon = R.drawable.bell)

    /**
     * Call once from the Application before init; it needs a long-lived scope because queued work
     * and the sync loop both run in it.
     */
    fun configure(context: Application, applicationScope: CoroutineScope, config: ((Config) -> Unit)? = null) {
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        this.applicationScope = applicationScope

        defaultConfig = defaultConfig.copy(
            channelId = context.packageName,
            channelName = "Notifications"
        )

        // join starts each lazy job and waits for it to finish, so queued blocks run one at a time
        // in emission order. This collector must exist before anything is queued, so it starts
        // undispatched and subscribes before configure returns.
        applicationScope.launch(exceptionHandler, CoroutineStart.UNDISPATCHED) {
            // Jobs emitted while an earlier one is still joining wait in the buffer; with
            // DROP_OLDEST, once the buffer is full the oldest waiting job is discarded and, being
            // lazy, never starts.
            sequentialFlow.collect { job ->
                job.join()
            }
        }

        // The notification handler is built with or without a config lambda; without one it uses
        // the defaults.
        config?.let { handler ->
            defaultConfig.apply(handler)
            // The log level changes only when a config lambda is given; otherwise EZLog keeps its
            // current level.
            EZLog.setLogLevel(defaultConfig.logLevel)
        }
        // Built after the lambda runs, so it uses any channel id, name or icon the caller
        // overrode.
        defaultHandler = NotificationHandler(
            context = context,
            channelId = defaultConfig.channelId,
            channelName = defaultConfig.channelName,
            smallIcon = defaultConfig.icon,
        )


        // These getters are evaluated on each access, so every read of localStorage creates a new
        // KMMPreference.
        val sdkConnector = object : SDKConnector {
            override val SDKVersion: String
                get() = "3.1.1"
            override val licenseKey: String
                get() = context.ralsaVia_licenseKey
            override val APIEndpoint: String
                get() = "https://api.push-sdk.example"
            override val localStorage: KMMPreference
                get() = KMMPreference(context)
            override val isDebugEnabled: Boolean
                get() = false
        }

        // All four share one connector, and with it the same license key and endpoint.
        pushService = createPushService(sdkConnector)
        tagStorage = TagStorage(sdkConnector)
        reportStorage = ReportStorage(sdkConnector)
        optOutStorage = OptOutStorage(sdkConnector)
    }

    fun init(context: Application) {
        // Started here directly because the lifecycle observer only starts sync on a later resume
        // event.
        startSynchronize()
        applicationScope.sendIntoFlow {
            val firebaseTokenString = obtainToken()
            // The token is force-unwrapped, so a null token ends this block with an exception
            // before any of the later steps run.
            val result = pushService.init(firebaseTokenString!!)
            if (result.isSuccess) {
                EZLog.i("RalsaVia sdk v3.1.1 initialized $result")
            } else {
                EZLog.e("RalsaVia initialize failed. Cause: ${result.exceptionOrNull()?.stackTraceToString()}")
            }
            // Runs whether or not init succeeded; the version tags are queued for sending
            // regardless.
            optOutStorage.synchronize()
            tagStorage.add(
                listOf(
                    EZTag("Version", context.versionName),
                    EZTag("BuildNumber", context.versionCode),
                )
            )
            // This queues another block, which runs only after the current block ends, since the
            // collector is still joining it.
            handlePermissionState(context)
        }
    }

    fun optOut(optOut: Boolean) {
        applicationScope.sendIntoFlow {
            optOutStorage.writeValue(optOut)
        }
    }

    /**
     * overrideStatus defaults to true for callers; the SDK's own permission check passes false.
     */
    fun permission(pushPermission: PushPermission, overrideStatus: Boolean = true) {
        applicationScope.sendIntoFlow {
            tagStorage.savePermissionState(pushPermission, overrideStatus)
        }
    }

    /**
     * Not queued: it runs in the caller's coroutine and can overlap queued blocks.
     */
    suspend fun unregister() {
        val result = pushService.unregister()
        if (result.isSuccess) {
            EZLog.i("Your device was unregistered from service")
        } else {
            EZLog.e("Device was not unregistered. Cause: ${result.exceptionOrNull()?.stackTraceToString()}")
        }
    }

    /**
     * Handlers are looked up by type when handleCustomCommand receives a command.
     */
    fun setCommandHandler(type: String, handler: CommandHandler<*>) {
        registeredCustomHandlers[type] = handler
        EZLog.i("Command handler $handler registered")
    }

    fun add(tag: EZTag) {
        applicationScope.sendIntoFlow {
            tagStorage.add(tag)
        }
    }

    fun addAll(tags: List<EZTag>) {
        applicationScope.sendIntoFlow {
            tagStorage.add(tags)
        }
    }

    fun remove(tagKey: String) {
        applicationScope.sendIntoFlow {
            tagStorage.remove(tagKey)
        }
    }

    fun remove(tagKeys: List<String>) {
        applicationScope.sendIntoFlow {
            tagStorage.remove(tagKeys)
        }
    }

    fun sendReport(report: Report) {
        applicationScope.sendIntoFlow {
            reportStorage.sendReport(report)
        }
    }

    /**
     * Reads storage directly, so tags from queued add or remove calls that have not yet run are
     * not reflected.
     */
    val tags get() = tagStorage.getTags()

    val tagsToBeSent get() = tagStorage.getTagsToBeSent()

    val tagsToBeDeleted get() = tagStorage.getTagsToBeDeleted()

    @SuppressLint("InlinedApi")
    internal fun handlePermissionState(context: Context) {
        // Any exception from the permission check is swallowed, and then no permission state is
        // recorded.
        try {
            val status =
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                )
            val hasPermission = status == PackageManager.PERMISSION_GRANTED
            // Passing false keeps the detected state from overriding a state the app set through
            // permission.
            permission(if (hasPermission) PushPermission.GRANTED else PushPermission.DENIED, false)
        } catch (_: Exception) {
        }
    }

    /**
     * Moves the registration call onto the IO dispatcher before returning its Result.
     */
    internal suspend fun registerAsTest(
        environment: String,
        signature: String,
        deviceName: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        pushService.registerAsTest(environment, signature, deviceName)
    }

    /**
     * Bridges the Firebase token task to a coroutine: success resumes with the token, and the
     * failure listener or a thrown exception resumes with that exception.
     */
    internal suspend fun obtainToken(): String? = suspendCancellableCoroutine { continuation ->
        try {
            FirebaseMessaging.getInstance()
                .token.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        continuation.resume(task.result)
                    }
                }
                .addOnFailureListener { e ->
                    continuation.resumeWithException(e)
                }
        } catch (e: Exception) {
            continuation.resumeWithException(e)
        }
    }

    private fun startSynchronize() {
        // Cancelling first ensures only one loop runs, e.g. when init and onResume both start
        // sync.
        stopSynchronize()
        syncJob = applicationScope?.launch(exceptionHandler) {
            // Each pass waits syncTimeout before syncing, so the first sync comes one full
            // interval after start.
            repeat(Int.MAX_VALUE) {
                delay(syncTimeout)
                pushService.syncStorages()
            }
        }
    }

    private fun stopSynchronize() {
        // Only an active job is cancelled and cleared; a finished job stays referenced until the
        // next start replaces it.
        if (syncJob?.isActive == true) {
            syncJob?.cancel()
            syncJob = null
        }
    }

    internal fun handleNotification(notification: NotificationWrapper) {
        try {
            EZLog.d("Incomming notification: $notification")
            // Before configure defaultHandler is null and notifications are ignored; handler
            // failures are logged, not rethrown.
            defaultHandler?.invoke(notification)
        } catch (e: Exception) {
            EZLog.e(e.stackTraceToString())
        }
    }

    internal fun handleCustomCommand(command: String, payload: String) {
        try {
            EZLog.d("Incomming command: $command with custom data $payload")
            // A command with no registered handler is ignored without a log entry.
            val handler = registeredCustomHandlers[command]
            handler?.invoke(payload)
        } catch (e: Exception) {
            EZLog.e(e.stackTraceToString())
        }
    }

    // Queues the block as a lazily started job into sequentialFlow.
    private fun CoroutineScope?.sendIntoFlow(block: suspend () -> Unit) {
        // The job is created lazily, so block does not run until the collector reaches it and
        // joins it.
        val currentScope = this
        currentScope?.let { scope ->
            sequentialFlow.tryEmit(
                scope.launch(exceptionHandler, start = CoroutineStart.LAZY) {
                    block()
                }
            )
        }
    }
}
