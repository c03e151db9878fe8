/*
 * Entry point of the SDK as one singleton. configure stores the app's coroutine scope, fixes the
 * notification defaults, subscribes the collector of sequentialFlow and builds the tag, report and
 * push-service objects. init then starts a periodic sync loop and queues token registration. Tag,
 * report, opt-out and permission calls wrap their work in lazy jobs emitted into sequentialFlow,
 * and the collector joins each one before taking the next, so they run in call order. configure
 * must come first: the lateinit fields throw if read earlier, and with no scope stored, queued
 * calls are silently dropped.
 */
package cloud.ralsavia.android

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import cloud.ralsavia.android.config.Config
import cloud.ralsavia.android.handler.CommandHandler
import cloud.ralsavia.android.handler.NotificationHandler
import cloud.ralsavia.android.message.NotificationWrapper
import cloud.ralsavia.core.PushService
import cloud.ralsavia.core.http.Result
import cloud.ralsavia.core.model.ConsumerTag
import cloud.ralsavia.core.model.Report
import cloud.ralsavia.core.preference.KMMContext
import cloud.ralsavia.core.preference.KMMPreference
import cloud.ralsavia.core.syncTimeout
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

@SuppressLint("StaticFieldLeak")
object RalsaVia {

    private var defaultHandler: NotificationHandler? = null
    /**
     * Keyed by command type; registering the same type again replaces the earlier handler.
     */
    internal val registeredCustomHandlers = hashMapOf<String, CommandHandler<*>>()

    private lateinit var tags: Tags

    private lateinit var reports: Reports

    /**
     * The running periodic sync loop; init cancels an active one before starting another, so
     * repeated init calls keep a single loop.
     */
    internal var syncJob: Job? = null

    private lateinit var pushService: PushService

    /**
     * The channel id and name stay empty until configure replaces them with the package name and
     * "Notifications".
     */
    internal var defaultConfig: Config = Config(channelId = "", channelName = "", icon = R.drawable.bell)

    private var applicationScope: CoroutineScope? = null

    /**
     * Runs queued work in order. With DROP_OLDEST, tryEmit always succeeds, but once 200 jobs wait
     * beyond the replay slot, the oldest is dropped and never starts. configure subscribes the
     * collector at once, since without a subscriber only the latest emitted job is kept.
     */
    internal val sequentialFlow = MutableSharedFlow<Job>(
        replay = 1, extraBufferCapacity = 200, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Passed to every coroutine launched here; a failure that reaches it is only logged. The
     * collector's join returns normally for a failed job, so the queue keeps going.
     */
    private val exceptionHandler: CoroutineExceptionHandler = object :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            EZLog.e("CoroutineExceptionHandler got $exception. in $context")
        }
    }

    /**
     * Passed as the debug endpoint to every Tags, Reports and PushService created in this object.
     */
    private var DEBUG_ENDPOINT: String? = null

    fun configure(context: Application, applicationScope: CoroutineScope, config: (Config.() -> Unit)? = null) {
        RalsaVia.applicationScope = applicationScope
        defaultConfig = defaultConfig.copy(
            channelId = context.packageName,
            channelName = "Notifications",
        )
        // The collector must exist before tag, report or permission calls, so it starts
        // undispatched and subscribes before configure returns.
        applicationScope.launch(exceptionHandler, CoroutineStart.UNDISPATCHED) {
            // runs the queued lazy jobs one after another
            sequentialFlow.collect { it.join() }
        }
        // The notification handler is built with or without a config block; without one it uses
        // the defaults.
        config?.let {
            // The block runs on the copy made above, so it can override the channel values set
            // there; the log level is only applied when a block is given.
            defaultConfig.apply(it)
            EZLog.setLogLevel(defaultConfig.logLevel)
        }
        // Built after the config block so it uses any overridden channel and icon.
        defaultHandler = NotificationHandler(
            context, defaultConfig.channelId, defaultConfig.channelName, defaultConfig.icon
        )
        // Until these run, any access to tags, reports or pushService throws
        // UninitializedPropertyAccessException.
        tags = createTagsStorage(context)
        reports = createReportStorage(context)
        pushService = createPushService(context)
    }

    fun init(context: Context) {
        if (syncJob?.isActive == true) {
            syncJob?.cancel()
            syncJob = null
        }
        // When configure was never called, applicationScope is null, syncJob stays null and the
        // queued registration below does nothing.
        syncJob = applicationScope?.launch(exceptionHandler) {
            // The loop runs until cancelled and waits syncTimeout before each round, so the first
            // sync comes one interval after init.
            repeat(Int.MAX_VALUE) {
                delay(syncTimeout)
                tags.synchronize()
                reports.synchronize()
                pushService.synchronizeOptOut()
            }
        }
        // Queued like the other calls, so tag or permission calls made after init run only after
        // registration finishes.
        RalsaVia.sendIntoFlow(applicationScope) {
            // fetching a token from Firebase SDK
            val token = obtainToken()
            // If the token fetch throws, the rest of this block is skipped and the exception
            // reaches exceptionHandler.
            pushService.init(token!!).also {
                if (it.isSuccess) {
                    EZLog.i("RalsaVia sdk v1.3.1 initialized $it")
                } else {
                    EZLog.e("RalsaVia initialize failed. Cause: ${it.exceptionOrNull()?.stackTraceToString()}")
                }
            }
            pushService.synchronizeOptOut()
            tags.addTags(listOf(
                ConsumerTag("Version", context.versionName, false),
                ConsumerTag("BuildNumber", context.versionCode, false),
            ))
            // This emits another queued job, which starts only after the current job completes,
            // because the collector is still joining this one.
            handlePermissionState(context)
        }
    }

    @SuppressLint("InlinedApi")
    internal fun handlePermissionState(context: Context) {
        try {
            // overrideStatus is false here, whereas app calls to permission default to true; any
            // exception from the check is swallowed.
            permission(
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED, overrideStatus = false
            )
        } catch (ex: Exception) {
        }
    }

    /**
     * Resumes with the token on success. An unsuccessful task is ignored by the complete listener
     * and resumed with its exception by the failure listener.
     */
    private suspend fun obtainToken(): String? = suspendCancellableCoroutine { continuation ->
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    continuation.resume(task.result)
                }
            }.addOnFailureListener { e ->
                continuation.resumeWithException(e)
            }
        } catch (e: Exception) {
            // Covers getInstance or token access throwing before any listener is attached.
            continuation.resumeWithException(e)
        }
    }

    /**
     * Rebuilds pushService from the context alone, so it works without configure; the rebuilt
     * service replaces the one the sync loop uses.
     */
    suspend fun unregister(context: Context): Result<Unit> {
        pushService = createPushService(context)
        return pushService.unregister().also {
            if (it.isSuccess) {
                EZLog.i("Your device was unregistered from service")
            } else {
                EZLog.e("Device was not unregistered. Cause: ${it.exceptionOrNull()?.stackTraceToString()}")
            }
        }
    }

    /**
     * Takes effect at once, unlike tag calls, which go through the queue.
     */
    fun setCommandHandler(type: String, handler: CommandHandler<*>) {
        registeredCustomHandlers[type] = handler
        EZLog.i("Command handler $handler registered")
    }

    fun addTag(ezTag: ConsumerTag) {
        sendIntoFlow(applicationScope) {
            EZLog.i("adding tag $ezTag")
            tags.addTag(ezTag)
        }
    }

    fun addTags(ezTag: List<ConsumerTag>) {
        applicationScope?.apply {
            sendIntoFlow(this) {
                EZLog.i("adding tags ${ezTag.joinToString()}")
                tags.addTags(ezTag)
            }
        }
    }

    fun deleteTag(ezTag: ConsumerTag) {
        applicationScope?.apply {
            sendIntoFlow(this) {
                EZLog.i("deleting tag $ezTag")
                tags.deleteTag(ezTag)
            }
        }
    }

    fun deleteTags(ezTag: List<ConsumerTag>) {
        applicationScope?.apply {
            sendIntoFlow(this) {
                EZLog.i("deleting tags ${ezTag.joinToString()}")
                tags.deleteTags(ezTag)
            }
        }
    }

    /**
     * Read directly from storage, so tag changes still waiting in the queue are not yet reflected.
     */
    val savedTags: List<ConsumerTag> get() = tags.getSavedTags()

    fun sendReport(report: Report) {
        sendIntoFlow(applicationScope) {
            sendReportTask(report)
        }
    }

    private fun createTagsStorage(context: Context) = Tags(context, DEBUG_ENDPOINT)

    private fun createReportStorage(context: Context) = Reports(context, DEBUG_ENDPOINT)

    private fun createPushService(context: Context): PushService {
        val storage = KMMPreference(context as KMMContext)
        val licenseKey = context.ralsaVia_licenseKey
        // An empty key is only logged; the service is still built with it.
        if (licenseKey.isEmpty()) {
            EZLog.e("licenseKey is empty. Probably you forgot to define a ralsaVia_licenseKey string in the manifest: \n<meta-data android:name=\"ralsaVia_licenseKey\"\n            android:value=\"yourLicenseKey\" />")
        } else {
            EZLog.d("licenseKey is set")
        }
        return PushService(storage, licenseKey, debug = false, sdkVersion = "1.3.1", debugServerUrl = DEBUG_ENDPOINT)
    }

    internal fun handleNotification(notification: NotificationWrapper) {
        try {
            EZLog.d("Incomming notification: $notification")
            // Before configure, defaultHandler is null and the notification is dropped.
            defaultHandler?.invoke(notification)
        } catch (ex: Exception) {
            EZLog.e(ex.stackTraceToString())
        }
    }

    internal fun handleCustomCommand(command: String, payload: String) {
        try {
            EZLog.d("Incomming command: $command with custom data $payload")
            // A command with no registered handler is ignored.
            registeredCustomHandlers[command]?.invoke(payload)
        } catch (ex: Exception) {
            EZLog.e(ex.stackTraceToString())
        }
    }

    /**
     * Runs on the IO dispatcher outside the queue, so it can overlap with queued jobs.
     */
    internal suspend fun registerAsTest(environment: String, signature: String, deviceName: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            registerAsTestTask(environment, signature, deviceName)
        }

    /**
     * The lazy job does not start when launched; it starts when the collector joins it. For
     * example, addTag followed by deleteTag yields two jobs, and the add finishes before the
     * delete starts. As a child of the scope, a pending job is cancelled with it.
     */
    private fun sendIntoFlow(scope: CoroutineScope?, block: suspend () -> Unit) {
        scope?.apply {
            val job = launch(exceptionHandler, start = CoroutineStart.LAZY) {
                block()
            }
            sequentialFlow.tryEmit(job)
        }
    }

    fun optOut(optOut: Boolean) {
        sendIntoFlow(applicationScope) {
            optOutTask(optOut)
        }
    }

    /**
     * overrideStatus defaults to true for callers outside this object; handlePermissionState
     * passes false.
     */
    fun permission(permissionGranted: Boolean, overrideStatus: Boolean = true) {
        sendIntoFlow(applicationScope) {
            permissionTask(permissionGranted, overrideStatus)
        }
    }
}
