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
import cloud.ralsavia.android.model.EZTag
import cloud.ralsavia.android.model.Severity
import cloud.ralsavia.core.PushService
import cloud.ralsavia.core.SDKConnector
import cloud.ralsavia.core.data.http.Result
import cloud.ralsavia.core.data.model.Report
import cloud.ralsavia.core.exceptions.ExceptionHandler
import cloud.ralsavia.core.preference.KMMPreference
import cloud.ralsavia.core.storage.OptOutStorage
import cloud.ralsavia.core.storage.ReportStorage
import cloud.ralsavia.core.storage.TagStorage

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.messaging.FirebaseMessaging

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * **RalsaVia Push Notification SDK**
 *
 * @see pushService Service for working with pushes (Network and storage)
 */
object RalsaVia {

    internal lateinit var pushService: PushService
    internal lateinit var tagStorage: TagStorage
    internal lateinit var reportStorage: ReportStorage
    internal lateinit var optOutStorage: OptOutStorage

    private var defaultHandler: NotificationHandler? = null
    private var sdkConnector: SDKConnector? = null

    /**
     * Handlers are keyed by command type and looked up by handleCustomCommand.
     */
    internal val registeredCustomHandlers: HashMap<String, CommandHandler<*>> = HashMap()

    /**
     * packageName and channelName start empty; configure fills them from the application before
     * any handler is built.
     */
    private var defaultConfig = Config(packageName = "", channelName = "", icon = R.drawable.bell)

    /**
     * RalsaVia Configuration
     *
     * The application must explicitly call this method passing the appropriate configuration
     *
     * @param context the Android application context.
     * @param applicationScope scope in which the SDK runs its background work
     * @param config optional block that adjusts the default [Config]
     */
    fun configure(
        context: Application,
        applicationScope: CoroutineScope,
        config: (Config.() -> Unit)? = null
    ) {
        // addObserver brings the observer up to the current process state right away. If the
        // process is already resumed, onResume runs before applicationScope is set, and
        // startSynchronize launches nothing.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)

        this.applicationScope = applicationScope
        defaultConfig = defaultConfig.copy(
            channelName = "Notifications",
            packageName = context.packageName
        )

        applicationScope.launch(exceptionHandler) {
                EZLog.flushEarlyLogs()
        }

        // Runs the queued jobs one after another. Started undispatched, so it subscribes before
        // configure returns and the jobs queued next are buffered rather than dropped.
        applicationScope.launch(exceptionHandler, CoroutineStart.UNDISPATCHED) {
            sequentialFlow.collect { it.join() }
        }

        // The log level is only set when a config block is passed. The handler is built either
        // way, so without one incoming notifications show with the default settings.
        config?.let {
            // This mutates the copy made above, so the defaults for channelName and packageName
            // can still be overridden by the block.
            defaultConfig.apply(config)
            EZLog.setLogLevel(defaultConfig.logLevel)
        }
        defaultHandler = NotificationHandler(
            context,
            defaultConfig.channelId,
            defaultConfig.channelName,
            defaultConfig.icon
        )

        val sdkConnector = object : SDKConnector {
            override val SDKVersion: String
                get() = "4.0.0"
            override val isDebugEnabled: Boolean
                get() = false
            override val APIEndpoint: String
                get() = "https://api.vendor.example"
            override val licenseKey: String
                get() = context.ralsaVia_licenseKey
            // Each access creates a new KMMPreference.
            override val localStorage: KMMPreference
                get() = KMMPreference(context)
        }

        // The storages and service below are lateinit. Getters such as getTags read tagStorage
        // directly and throw if configure has not run yet.
        pushService = createPushService(sdkConnector)
        tagStorage = TagStorage(sdkConnector)
        reportStorage = ReportStorage(sdkConnector)
        optOutStorage = OptOutStorage(sdkConnector)

    }

    /**
     * Initialization of RalsaVia
     *
     * Send known tags and initialize device push token
     *
     * @param context the Android application context.
     */
    fun init(context: Application) {
        // Sync starts before the queued init work, and it does not wait for the token.
        startSynchronize()

        applicationScope.sendIntoFlow {
            val token = obtainToken()
            pushService.init(token).apply {
                if (isSuccess) {
                    EZLog.i("RalsaVia sdk v4.0.0 initialized $this")
                } else {
                    EZLog.e("RalsaVia initialize failed. Cause: ${exceptionOrNull()?.stackTraceToString()}")
                }
            }
            optOutStorage.synchronize()
            tagStorage.add(
                listOf(
                    EZTag("Version", context.versionName),
                    EZTag("BuildNumber", context.versionCode)
                ).mapToCoreTags()
            )

            // This emits another job into the flow from inside a queued job, so the permission
            // report runs after the current block.
            handlePermissionState(context)
        }
    }

    /**
     * @param optOut sets opt out status for user, opting out will disable all notifications from
     * the SDK.
     */
    fun optOut(optOut: Boolean) {
        applicationScope.sendIntoFlow {
            val result = optOutStorage.optOut(optOut)
            EZLog.i("optOut result is $result optOut value = $optOut")
        }
    }

    /**
     * Send permission state to backend
     *
     * @param permissionGranted the new state of this permission
     * @param overrideStatus shows whether the transmitted permission should permanently change its state
     * or not
     */
    fun permission(permissionGranted: Boolean, overrideStatus: Boolean = true) {
        applicationScope.sendIntoFlow {
            val result = optOutStorage.permission(permissionGranted, overrideStatus)
            EZLog.i("permission result is $result overrideStatus = $overrideStatus")
        }
    }

    /**
     * Unregister current device from push notifications
     */
    suspend fun unregister() {
        pushService.unregister().apply {
            if (isSuccess) {
                EZLog.i("Your device was unregistered from service")
            } else {
                EZLog.e("Device was not unregistered. Cause: ${exceptionOrNull()?.stackTraceToString()}")
            }
        }
    }

    /**
     * Allowing to register a handler for the incoming command: commandHandler will be invoke
     * after receiving push notification with the same type. Ensure to provide correctly wrapped
     * [CommandHandler].
     *
     * @param type is the name of command.
     * @param handler handler for that type command
     *
     * @see CommandHandler
     */
    fun setCommandHandler(type: String, handler: CommandHandler<*>) {
        // Registering the same type again replaces the earlier handler.
        registeredCustomHandlers[type] = handler
        EZLog.i("Command handler $handler registered")
    }

    /**
     * Add one tag to storage and send to backend.
     *
     * @param tag will be added to storage, and will be sent to backend.
     *
     * @see remove
     * @see addAll
     */
    fun add(tag: EZTag) {
        applicationScope.sendIntoFlow {
            EZLog.i("adding tag $tag")
            tagStorage.add(tag.mapToCoreTag())
        }
    }

    /**
     * Add tags to storage and send to backend
     *
     * @see add
     */
    fun addAll(tags: List<EZTag>) {
        applicationScope?.sendIntoFlow {
            EZLog.i("adding tags ${tags.joinToString()}")
            tagStorage.add(tags.mapToCoreTags())
        }
    }

    /**
     * Send to backend and remove single tag.
     *
     * @param tagKey the key of the removed tag.
     *
     * @see add
     */
    fun remove(tagKey: String) {
        applicationScope?.sendIntoFlow { tagStorage.remove(tagKey.mapToCoreTag()) }
    }

    /**
     * Send to backend and remove tags.
     *
     * @param tagKeys keys of the removed tags.
     *
     * @see addAll
     */
    fun remove(tagKeys: List<String>) {
        applicationScope?.sendIntoFlow { tagStorage.remove(tagKeys.mapToCoreTags()) }
    }

    /**
     * Sends status of opened/displayed push notification
     */
    fun sendReport(report: Report) {
        applicationScope.sendIntoFlow { reportStorage.sendReport(report.mapToCoreReport()) }
    }

    /**
     * Get currently stored tags
     */
    fun getTags(): Set<EZTag> = tagStorage.getTags().mapToSDKTags()

    /**
     * Get currently stored tags that was not send to the server
     */
    fun getTagsToBeSent(): Set<EZTag> = tagStorage.getTagsToBeSent().mapToSDKTags()

    /**
     * Get currently tags deleted from storage, but still not deleted on the server
     */
    fun getTagsToBeDeleted(): Set<String> = tagStorage.getTagsToBeDeleted()

    internal fun handleNotification(notification: NotificationWrapper) {
        try {
            EZLog.d("Incomming notification: $notification")
            // Handler exceptions are reported and logged here, so they do not propagate to the
            // message receiver.
            defaultHandler?.invoke(notification)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            EZLog.e(e.stackTraceToString())
        }
    }

    internal fun handleCustomCommand(command: String, payload: String) {
        try {
            EZLog.d("Incomming command: $command with custom data $payload")
            // Commands with no registered handler are ignored.
            registeredCustomHandlers[command]?.invoke(payload)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            EZLog.e(e.stackTraceToString())
        }
    }

    @SuppressLint("InlinedApi")
    internal fun handlePermissionState(context: Context) {
        try {
            val permissionGranted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            )

            // overrideStatus is false so that this automatic check does not permanently change the
            // stored permission state.
            permission(
                permissionGranted = permissionGranted,
                overrideStatus = false
            )
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    private fun createPushService(sdkConnector: SDKConnector): PushService {
        val licenseKey = sdkConnector.licenseKey
        // An empty key is only logged; the service is still created with it.
        if (licenseKey.isEmpty()) {
            EZLog.e("licenseKey is empty. Probably you forgot to define a ralsaVia_licenseKey string in the manifest: \n<meta-data android:name=\"ralsaVia_licenseKey\" android:value=\"yourLicenseKey\" />")
        } else {
            // Only the last four characters are logged.
            EZLog.d("licenseKey: ****${licenseKey.takeLast(4)}")
        }

        return PushService(sdkConnector)
    }

    internal suspend fun registerAsTest(
        environment: String,
        signature: String,
        deviceName: String
    ): Result<Unit> {
        // The registration call runs on the IO dispatcher, whatever context the caller uses.
        return withContext(Dispatchers.IO) {
            pushService.registerAsTest(environment, signature, deviceName)
        }
    }

    /**
     * Only an active job is cancelled and cleared. A finished job stays in syncJob until the next
     * startSynchronize replaces it.
     */
    private fun stopSynchronize() {
        syncJob?.apply {
            if (isActive) {
                cancel()
                syncJob = null
            }
        }
    }

    internal suspend fun obtainToken(): String =
        suspendCancellableCoroutine { continuation ->
            try {
                val obtainTokenListener = OnCompleteListener<String> { task ->
                    try {
                        // A failed token request resolves to "" instead of throwing, so init still
                        // goes on with an empty token.
                        val token = if (task.isSuccessful) {
                            task.result
                        } else {
                            // The task may fail without an exception; a placeholder is logged in
                            // that case.
                            val exception = (task.exception ?: Exception("Authorization attempt error."))
                            EZLog.w(exception.stackTraceToString())
                            ""
                        }
                        continuation.resume(token)
                    } catch (e: Exception) {
                        ExceptionHandler.handleException(e)
                        continuation.resumeWithException(e)
                    }
                }
                val failureListener = OnFailureListener { e ->
                    ExceptionHandler.handleException(e)
                    // Both listeners fire on a failed task. This check keeps the failure listener
                    // from resuming a continuation that the completion listener already resumed.
                    if (continuation.isActive) {
                        continuation.resumeWithException(e)
                    }
                }
                FirebaseMessaging.getInstance().token
                    .addOnCompleteListener(obtainTokenListener)
                    .addOnFailureListener(failureListener)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
                continuation.resumeWithException(e)
            }
        }

    /**
     * The throwable is wrapped because ExceptionHandler is given an Exception.
     */
    private val exceptionHandler = CoroutineExceptionHandler { context, exception ->
        ExceptionHandler.handleException(Exception(exception))
        EZLog.e("CoroutineExceptionHandler got $exception. in $context")
    }

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            startSynchronize()
        }

        override fun onPause(owner: LifecycleOwner) {
            stopSynchronize()
        }
    }

    private fun startSynchronize() {
        // Cancel any running sync first, so that at most one sync job is tracked at a time.
        stopSynchronize()
        syncJob = applicationScope?.launch(exceptionHandler) {
            synchronize()
        }
    }

    // Queues the block as a lazily started job; does nothing when the scope is not configured yet
    private fun CoroutineScope?.sendIntoFlow(block: suspend () -> Unit) {
        // Before configure sets the scope, calls such as add or optOut are discarded silently
        // instead of being queued.
        if (this != null) {
            // Lazy jobs do not run until something starts or joins them. A job dropped from the
            // flow therefore never runs, and the queued blocks run in the order they are collected
            // rather than when they are emitted.
            sequentialFlow.tryEmit(launch(exceptionHandler, start = CoroutineStart.LAZY) {
                block()
            })
        }
    }

    private var applicationScope: CoroutineScope? = null
    /**
     * Only the newest job is kept in replay, plus up to 200 buffered ones. Past 201 pending jobs
     * the oldest is dropped without error, so tryEmit never fails. While the flow has no
     * subscribers the buffer is not used and only the last emitted job is retained.
     */
    internal val sequentialFlow = MutableSharedFlow<Job>(replay = 1, extraBufferCapacity = 200, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    internal var syncJob: Job? = null

    /**
     * Sets the callback for handling exceptions thrown by the SDK.
     * This allows the host application to centralize its error tracking (e.g., sending logs to Firebase Crashlytics).
     *
     * @param callback The function to invoke when an exception occurs.
     *
     * @see Severity
     */
    fun setExceptionHandlerCallback(callback: (Exception, Severity) -> Unit) {
        ExceptionHandler.setExceptionCallback { exception, internalSeverity ->
            // Map the internal (core) severity to the public-facing severity
            val externalSeverity = mapSeverity(internalSeverity)
            callback(exception, externalSeverity) // Invoke the original callback with the mapped severity
        }
    }

    /**
     * Maps the internal ExceptionHandler.Severity to the public Severity enum.
     *
     * @param internalSeverity The severity from the core SDK module.
     * @return The corresponding public Severity.
     */
    internal fun mapSeverity(internalSeverity: ExceptionHandler.Severity): Severity {
        // The when is exhaustive, so adding a core severity without a mapping breaks compilation.
        return when (internalSeverity) {
            ExceptionHandler.Severity.LOW -> Severity.LOW
            ExceptionHandler.Severity.MEDIUM -> Severity.MEDIUM
            ExceptionHandler.Severity.HIGH -> Severity.HIGH
        }
    }
}
