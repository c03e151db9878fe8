/*
 * Exposes a single SDK entry point that wires a push service and tag, report and opt-out storages
 * to one connector, and funnels most public calls through one queue so they run strictly one after
 * another. configure must run first: it sets the coroutine scope, the lateinit storages and the
 * queue collector, and init then registers the device token, syncs state, tags the app version and
 * creates or prunes notification channels. A process lifecycle observer restarts the tag and
 * report sync on resume and cancels it on pause. Incoming notifications and custom commands are
 * dispatched to the default handler or to handlers registered by type.
 */
package cloud.ralsavia.android

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import cloud.ralsavia.android.config.Config
import cloud.ralsavia.android.config.NotificationChannelConfig
import cloud.ralsavia.android.handler.CommandHandler
import cloud.ralsavia.android.handler.NotificationHandler
import cloud.ralsavia.android.message.NotificationWrapper
import cloud.ralsavia.android.model.EZTag
import cloud.ralsavia.android.model.Severity
import cloud.ralsavia.android.worker.BackgroundWorker
import cloud.ralsavia.android.worker.ServiceLocator
import cloud.ralsavia.android.worker.UpdateTokenWorker
import cloud.ralsavia.core.LogLevel
import cloud.ralsavia.core.PushService
import cloud.ralsavia.core.SDKConnector
import cloud.ralsavia.core.data.http.Result
import cloud.ralsavia.core.data.model.Report
import cloud.ralsavia.core.exceptions.ExceptionHandler
import cloud.ralsavia.core.preference.KMMPreference
import cloud.ralsavia.core.storage.OptOutStorage
import cloud.ralsavia.core.storage.ReportStorage
import cloud.ralsavia.core.storage.TagStorage
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object RalsaVia {
    private const val CATEGORY_ID = "categoryID"
    /**
     * Set by configure; reading any of these four before configure has run throws
     * UninitializedPropertyAccessException, for example from getTags.
     */
    internal lateinit var pushService: PushService
    internal lateinit var tagStorage: TagStorage
    internal lateinit var reportStorage: ReportStorage
    internal lateinit var optOutStorage: OptOutStorage

    /**
     * Stays null until configure runs; every queued call then becomes a silent no-op because
     * sendIntoFlow skips a null scope.
     */
    private var applicationScope: CoroutineScope? = null
    private var defaultHandler: NotificationHandler? = null
    private var sdkConnector: SDKConnector? = null

    private val exceptionHandler: CoroutineExceptionHandler =
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                ExceptionHandler.handleException(Exception(exception))
                EZLog.e("CoroutineExceptionHandler got $exception. in $context")
            }
        }

    /**
     * Follows the whole process rather than a single activity, so sync stops when the app goes to
     * the background and restarts when it comes back.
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
     * Replays one job and buffers 200 more; past that the oldest waiting job is dropped, and since
     * queued jobs are lazy, a dropped job is never started.
     */
    internal val sequentialFlow = MutableSharedFlow<Job>(1, 200, BufferOverflow.DROP_OLDEST)
    /**
     * Keyed by command type; registering the same type again replaces the earlier handler.
     */
    internal val registeredCustomHandlers = HashMap<String, CommandHandler<*>>()
    private val channelConfig = NotificationChannelConfig("", "", R.drawable.bell)
    /**
     * Mutable so configure can apply the caller's block on top of these defaults.
     */
    internal var defaultConfig = Config(notificationChannelConfig = channelConfig)
    internal var syncJob: Job? = null

    /**
     * Function must be called in [Application.onCreate] method.
     *
     * @param context the [Application] instance
     * @param applicationScope [CoroutineScope] for coroutines execution
     * @param config [Config] object with parameters. Please check out [Config] class description
     *
     */
    fun configure(
        context: Application,
        applicationScope: CoroutineScope,
        config: Config.() -> Unit
    ) {
        // Adds the observer on each call, so calling configure twice would register it twice.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        this.applicationScope = applicationScope
        // Applies the caller's block to the shared defaultConfig in place, so later reads through
        // the connector see the configured values.
        defaultConfig.apply(config)
        EZLog.setLogLevel(defaultConfig.logLevel)
        defaultHandler = NotificationHandler(context, defaultConfig.notificationChannelConfig)
        // Each property is a getter evaluated on every access, so the endpoint and log level track
        // defaultConfig and each localStorage read builds a new KMMPreference.
        val sdkConnector = object : SDKConnector {
            override val SDKVersion: String
                get() = "4.5.3"
            override val useFirebaseForIos: Boolean
                get() = false
            override val APIEndpoint: String
                get() = defaultConfig.endpoint.orEmpty()
            override val licenseKey: String
                get() = context.ralsaVia_licenseKey
            override val isDebugEnabled: Boolean
                get() = false
            override val localStorage: KMMPreference
                get() = KMMPreference(context)

            override val logLevel: LogLevel
                get() = this@RalsaVia.defaultConfig.logLevel.map()
        }
        // Runs the queued jobs one after another. Started undispatched, so it subscribes before
        // configure returns and the jobs queued next are buffered rather than dropped.
        applicationScope.launch(exceptionHandler, CoroutineStart.UNDISPATCHED) {
            // join starts each lazy job and waits for it to finish before taking the next, which
            // keeps queued calls in emission order.
            sequentialFlow.collect { it.join() }
        }
        pushService = createPushService(sdkConnector)
        tagStorage = TagStorage(sdkConnector)
        reportStorage = ReportStorage(sdkConnector)
        optOutStorage = OptOutStorage(sdkConnector)
        // Registered here so workers can later look the push service up without a reference to
        // this object.
        ServiceLocator.addService(pushService)
    }

    /**
     * Initialize the library.
     * It has to be called in [Application.onCreate] after [configure] method
     */
    fun init(context: Application) {
        // Runs outside the queue, so the first sync can overlap with the queued init work below.
        startSynchronize()
        sendIntoFlow(applicationScope) {
            // A token that can't be had (no network) fails the registration alone, like a refused
            // init, so the work below still runs.
            runCatching { pushService.init(obtainToken()!!) }.getOrElse { Result.failure(it) }.also { result ->
                if (result.isSuccess) {
                    EZLog.i("RalsaVia sdk v4.5.3 initialized $result")
                } else {
                    EZLog.e("RalsaVia initialize failed. Cause: ${result.exceptionOrNull()?.stackTraceToString()}")
                }
            }
            optOutStorage.synchronize()
            tagStorage.add(
                listOf(
                    EZTag("Version", context.versionName),
                    EZTag("BuildNumber", context.versionCode)
                ).mapToCoreTags()
            )
            // Calls permission, which queues a new job; that job waits until this one finishes
            // because the collector is still joining the current job.
            handlePermissionState(context)
            createNotificationChannel(context)
            updateNotificationChannels(context)
        }
        // Scheduled immediately, without waiting for the queued init work.
        scheduleFirebaseTokenUpdate(context)
    }

    private fun scheduleFirebaseTokenUpdate(context: Application) {
        // UPDATE keeps the unique work but swaps in this request's settings, so a changed 700-hour
        // period (about 29 days) takes effect on the next init.
        val workRequest = PeriodicWorkRequestBuilder<UpdateTokenWorker>(700, TimeUnit.HOURS).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "UpdateTokenWorker",
            ExistingPeriodicWorkPolicy.UPDATE,
            workRequest
        )
        // KEEP leaves an already scheduled background worker untouched, so repeated init calls do
        // not reset its 24-hour timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            BackgroundWorker.WORKER_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<BackgroundWorker>(24, TimeUnit.HOURS).build()
        )
    }

    fun optOut(optOut: Boolean) {
        sendIntoFlow(applicationScope) {
            optOutStorage.optOut(optOut)
        }
    }

    /**
     * overrideStatus is passed through to the push service; the automatic check in
     * handlePermissionState passes false.
     */
    fun permission(permissionGranted: Boolean, overrideStatus: Boolean = true) {
        sendIntoFlow(applicationScope) {
            pushService.permission(permissionGranted, overrideStatus)
        }
    }

    /**
     * Unregister current application instance device token from the service
     */
    suspend fun unregister() {
        pushService.unregister().also { result ->
            if (result.isSuccess) {
                EZLog.i("Your device was unregistered from service")
            } else {
                EZLog.e("Device was not unregistered. Cause: ${result.exceptionOrNull()?.stackTraceToString()}")
            }
        }
    }

    fun setCommandHandler(type: String, handler: CommandHandler<*>) {
        registeredCustomHandlers[type] = handler
        EZLog.i("Command handler $handler registered")
    }

    /**
     * Add a new tag.
     *
     * @param tag Tag object to be sent
     */
    fun add(tag: EZTag) {
        sendIntoFlow(applicationScope) {
            tagStorage.add(listOf(tag).mapToCoreTags())
        }
    }

    /**
     * Add a list of tags.
     *
     * @param tags List<Tag> objects to be sent
     */
    fun addAll(tags: List<EZTag>) {
        // Behaves like passing the nullable scope straight to sendIntoFlow: with no scope nothing
        // is queued.
        applicationScope?.let {
            sendIntoFlow(it) {
                tagStorage.add(tags.mapToCoreTags())
            }
        }
    }

    /**
     * Remove a [tagKey] identified tag.
     *
     * @param tagKey String
     */
    fun remove(tagKey: String) {
        applicationScope?.let {
            sendIntoFlow(it) {
                tagStorage.remove(tagKey)
            }
        }
    }

    /**
     * Remove tags that containing in [tagKeys] list.
     *
     * @param tagKeys List<String> objects IDs to be deleted
     */
    fun remove(tagKeys: List<String>) {
        applicationScope?.let {
            sendIntoFlow(it) {
                tagStorage.remove(tagKeys)
            }
        }
    }

    fun sendReport(report: Report) {
        sendIntoFlow(applicationScope) {
            reportStorage.add(report)
        }
    }

    /**
     * Returns the stored tags
     */
    fun getTags(): Set<EZTag> = tagStorage.tags.mapToSDKTags()

    /**
     * Returns the tags that are scheduled to be sent
     */
    fun getTagsToBeSent(): Set<EZTag> = tagStorage.tagsToBeSent.mapToSDKTags()

    /**
     * Returns the keys of tags that are scheduled to be deleted
     */
    fun getTagsToBeDeleted(): Set<String> = tagStorage.tagsToBeDeleted

    /**
     * Sets a callback for handling exceptions with specific severity.
     *
     * @param callback A callback function that will be invoked on exceptions.
     */
    fun setExceptionHandlerCallback(callback: (Exception, Severity) -> Unit) {
        // Wraps the caller's callback so the core severity is translated into the SDK's public
        // Severity before it is invoked.
        ExceptionHandler.setExceptionCallback { ex, severity ->
            callback(ex, mapSeverity(severity))
        }
    }

    /**
     * Exceptions from the handler are reported and logged rather than thrown; before configure the
     * handler is null and the notification is ignored.
     */
    internal fun handleNotification(notification: NotificationWrapper) {
        try {
            EZLog.d("Incomming notification: $notification handler $defaultHandler")
            defaultHandler?.invoke(notification)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
            EZLog.e(ex.stackTraceToString())
        }
    }

    internal fun handleCustomCommand(command: String, payload: String) {
        try {
            EZLog.d("Incomming command: $command with custom data $payload")
            // A command with no registered handler is ignored without a log entry.
            registeredCustomHandlers[command]?.invoke(payload)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
            EZLog.e(ex.stackTraceToString())
        }
    }

    /**
     * The lint suppression covers POST_NOTIFICATIONS, which only exists on newer API levels.
     */
    @SuppressLint("InlinedApi")
    private fun handlePermissionState(context: Context) {
        try {
            val permissionGranted =
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            permission(permissionGranted, false)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Runs the registration on the IO dispatcher, so callers may invoke it from the main thread.
     */
    internal suspend fun registerAsTest(
        environment: String,
        signature: String,
        deviceName: String,
        identifier: String
    ): Result<Unit> =
        withContext(Dispatchers.IO) {
            pushService.registerAsTest(environment, signature, deviceName, identifier)
        }

    private fun createPushService(sdkConnector: SDKConnector): PushService {
        val key = sdkConnector.licenseKey
        // An empty key is only logged; the push service is still built with it.
        if (key.isEmpty()) {
            EZLog.e("licenseKey is empty. Probably you forgot to define a ralsaVia_licenseKey string in the manifest: \n<meta-data android:name=\"ralsaVia_licenseKey\" android:value=\"yourLicenseKey\" />")
        } else {
            EZLog.d("licenseKey is defined")
        }
        return PushService(sdkConnector)
    }

    private fun stopSynchronize() {
        // The job reference is cleared only while the job is still active; a finished job keeps
        // its reference until the next start.
        syncJob?.let { syncJob ->
            if (syncJob.isActive) {
                syncJob.cancel()
                this.syncJob = null
            }
        }
    }

    /**
     * Bridges the Firebase Task callback into a suspend call: a successful task resumes with its
     * result, a failure listener or a thrown exception resumes with that exception.
     */
    private suspend fun obtainToken(): String? = suspendCancellableCoroutine { continuation ->
        try {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        continuation.resume(task.result)
                    }
                }
                .addOnFailureListener { e ->
                    continuation.resumeWithException(e)
                }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            continuation.resumeWithException(e)
        }
    }

    private fun startSynchronize() {
        // Cancels any running sync first, so at most one sync job from this method is running at a
        // time.
        stopSynchronize()
        syncJob = applicationScope?.launch(exceptionHandler) {
            // Tags are synchronized before reports inside the same job; cancelling on pause stops
            // whichever step is running.
            tagStorage.synchronize()
            reportStorage.synchronize()
        }
    }

    private fun sendIntoFlow(scope: CoroutineScope?, block: suspend () -> Unit) {
        // Launched lazily so nothing runs until the collector joins it; tryEmit does not suspend
        // and always succeeds here because the flow drops the oldest entry when full.
        scope?.let { sequentialFlow.tryEmit(it.launch(exceptionHandler, CoroutineStart.LAZY) { block() }) }
    }

    private fun mapSeverity(internalSeverity: ExceptionHandler.Severity) =
        when (internalSeverity) {
            ExceptionHandler.Severity.LOW -> Severity.LOW
            ExceptionHandler.Severity.MEDIUM -> Severity.MEDIUM
            ExceptionHandler.Severity.HIGH -> Severity.HIGH
        }

    /**
     * Creates a channel for each stored entry that has both identifier and name, then deletes
     * device channels that are neither in the list nor the default. If the storage returns null,
     * the keep list is empty and every channel except the default is removed.
     */
    fun updateNotificationChannels(context: Context) {
        val channels = tagStorage.getNotificationChannels()
        EZLog.i("updateNotificationChannels channel count ${channels?.size}")
        channels?.forEach { channel ->
            channel.identifier?.let { identifier ->
                channel.name?.let { name ->
                    createNotificationChannel(
                        context,
                        NotificationChannelConfig(identifier, name)
                    )
                }
            }
        }
        // An entry without identifier adds an empty string, which matches no real channel id.
        val channelIds = channels?.map { it.identifier ?: "" } ?: emptyList()
        deleteObsoleteChannels(context, channelIds)
    }

    private fun createNotificationChannel(context: Context, config: NotificationChannelConfig? = null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Storing the default channel id here lets deleteObsoleteChannels keep it later, since
            // it never appears in the stored list.
            if (config == null) {
                // The cast requires a ContextWrapper; an Application passed in from init satisfies
                // it.
                KMMPreference(context as ContextWrapper).put(CATEGORY_ID, defaultConfig.notificationChannelConfig.channelId)
            }
            val cfg = config ?: defaultConfig.notificationChannelConfig
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(cfg.channelId, cfg.channelName, importance)
            EZLog.d("creating channel $cfg")
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists does not add a duplicate; the system
            // updates the existing one.
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Deletes notification channel
     * @param context: context used to reach the notification manager
     * @param identifier: Identifier of a channel
     */

    fun deleteNotificationChannel(context: Context, identifier: String) {
        // Below API 26 there are no channels, so the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.deleteNotificationChannel(identifier)
        }
    }

    private fun deleteObsoleteChannels(context: Context, channelIds: List<String>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val defaultChannelId = KMMPreference(context as ContextWrapper).getString(CATEGORY_ID)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val existingChannelIds = notificationManager.notificationChannels.map { it.id }.toSet()
            // Example: existing {a, b, d}, keep list [a, ""], default d gives {b} to delete.
            val channelsToDelete = existingChannelIds - channelIds.toSet() - defaultChannelId
            if (channelsToDelete.isNotEmpty()) {
                EZLog.d("removing obsolete channels $channelsToDelete")
                channelsToDelete.forEach {
                    notificationManager.deleteNotificationChannel(it)
                }
            }
        }
    }
}
