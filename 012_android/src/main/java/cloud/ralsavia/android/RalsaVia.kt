/*
 * Holds the SDK's global state and gives the app one entry point for push registration, tag
 * changes and handling of incoming messages. init stores the coroutine scope, builds the tag
 * storage and PushService, starts a periodic tag sync and queues a first job that fetches the
 * Firebase token and registers it. Tag changes do not run at once. Each is wrapped in a lazily
 * started job and emitted into sequentialFlow, whose collector joins them one by one, so they run
 * after the init job and in call order. handleNotification and handleCustomCommand pass incoming
 * messages to the handlers registered earlier.
 */
package cloud.ralsavia.android

import android.content.Context

import cloud.ralsavia.android.config.Config
import cloud.ralsavia.android.handler.CommandHandler
import cloud.ralsavia.android.handler.NotificationHandler
import cloud.ralsavia.android.message.NotificationWrapper
import cloud.ralsavia.android.model.Tag
import cloud.ralsavia.core.PushService
import cloud.ralsavia.core.http.Result
import cloud.ralsavia.core.preference.KMMContext
import cloud.ralsavia.core.preference.KMMPreference
import cloud.ralsavia.core.syncTimeout

import com.google.firebase.messaging.FirebaseMessaging

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

object RalsaVia {

    /**
     * Bridges the Firebase token task into a suspend call: a successful completion resumes with
     * the token, and a failure throws that exception in the caller.
     */
    suspend fun obtainToken() = suspendCancellableCoroutine { continuation ->
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { if (it.isSuccessful) continuation.resume(it.result) }
            .addOnFailureListener { continuation.resumeWithException(it) }
    }

    suspend fun unregister(context: Context): Result<Unit> {
        // The service is rebuilt from the given context first, so unregister does not depend on
        // init having set pushService.
        pushService = createPushService(context = context)
        val result = pushService.unregister()
        if (result.isSuccess) {
            EZLog.i("Your device was unregistered from service")
        } else {
            EZLog.e("Device was not unregistered. Cause: ${result.exceptionOrNull()?.stackTraceToString()}")
        }
        return result
    }

    /**
     * Keyed by command type. Registering a second handler for the same type replaces the first.
     */
    private val registeredCustomHandlers = HashMap<String, CommandHandler<*>>()
    private var defaultHandler: NotificationHandler? = null
    /**
     * Kept so that a repeated init can cancel the previous periodic sync loop before starting a
     * new one.
     */
    private var syncJob: Job? = null

    @OptIn(ExperimentalPreferences::class)
    internal lateinit var tags: Tags

    internal lateinit var pushService: PushService

    private var defaultConfig = Config()
    /**
     * Stays null until init runs. Until then sendIntoFlow drops every tag change it is given.
     */
    private var applicationScope: CoroutineScope? = null

    fun init(
        context: Context,
        applicationScope: CoroutineScope,
        defaultHandler: NotificationHandler? = null,
        config: (Config.() -> Unit)? = null
    ) {
        this.applicationScope = applicationScope
        // The collector joins each queued job before taking the next one, so queued blocks run one
        // at a time in emit order. Unconfined, it subscribes before init goes on to queue its job.
        sequentialFlow
            .onEach { it.join() }
            .launchIn(applicationScope + Dispatchers.Unconfined)

        config?.let {
            // The log level is applied only when a config lambda is passed. Otherwise the current
            // level stays.
            defaultConfig = defaultConfig.apply(it)
            EZLog.setLogLevel(defaultConfig.logLevel)
        }

        tags = createTagsStorage(context)
        pushService = createPushService(context)

        if (syncJob?.isActive == true) {
            syncJob?.cancel()
            syncJob = null
        }
        // Each pass waits syncTimeout, then syncs through a fresh Tags instance for the context.
        // The loop ends only when this job or the scope is cancelled.
        syncJob = applicationScope.launch {
            repeat(Int.MAX_VALUE) {
                delay(syncTimeout)
                Tags(context = context).sync()
            }
        }

        defaultHandler?.let {
            this.defaultHandler = it
            EZLog.i("Notification handler $it registered")
        }

        // This job is queued first, so any tag change requested right after init runs only after
        // the token is registered. The version tags are added whether or not pushService.init
        // reports success.
        sendIntoFlow(applicationScope) {
            val token = obtainToken()
            val isInitializeSuccessfully = pushService.init(token)
            if (isInitializeSuccessfully) {
                EZLog.i("RalsaVia sdk v1.0.7 initialized")
            } else {
                EZLog.e("RalsaVia initialize failed.")
            }
            tags.addTags(listOf(
                Tag(tagName = "Version", value = context.versionName, uniqueUserTag = false),
                Tag(tagName = "BuildNumber", value = context.versionCode, uniqueUserTag = false)
            ))
        }
    }

    fun setCommandHandler(type: String, handler: CommandHandler<*>) {
        registeredCustomHandlers[type] = handler
        EZLog.i("Command handler $handler registered")
    }

    fun addTag(tag: Tag) {
        sendIntoFlow(applicationScope = applicationScope) { tags.addTag(tag) }
    }

    fun addTags(tags: List<Tag>) {
        applicationScope?.let {
            sendIntoFlow(applicationScope = it) { RalsaVia.tags.addTags(tags) }
        }
    }

    fun deleteTag(tag: Tag) {
        applicationScope?.let {
            sendIntoFlow(applicationScope = it) { tags.deleteTag(tag) }
        }
    }

    fun deleteTags(tags: List<Tag>) {
        applicationScope?.let {
            sendIntoFlow(applicationScope = it) { RalsaVia.tags.deleteTags(tags) }
        }
    }

    @Deprecated("Will be removed")
    fun getStoredTags(): List<Triple<String, String, String>> = tags.getStoredTags()

    @Deprecated("Will be removed")
    suspend fun syncTags() = tags.sync()

    @OptIn(ExperimentalPreferences::class)
    private fun createTagsStorage(context: Context) = Tags(context = context)

    private fun createPushService(context: Context): PushService {
        // The cast throws ClassCastException if the context is not a KMMContext.
        val kmmPreference = KMMPreference(context as KMMContext)
        val licenseKey = context.ralsaVia_licenseKey
        // An empty key is only logged. The service is still built with it.
        if (licenseKey.isEmpty()) {
            EZLog.e(
                "licenseKey is empty. Probably you forgot to define a ralsaVia_licenseKey string in the manifest: \n" +
                    "<meta-data android:name=\"ralsaVia_licenseKey\"\n" +
                    "            android:value=\"yourLicenseKey\" />"
            )
        } else {
            EZLog.d("licenseKey is set")
        }
        return PushService(kmmPreference, licenseKey, false, "1.0.7")
    }

    /**
     * Exceptions from the handler are caught and logged rather than thrown to the caller. The
     * explicit Unit makes the try branch yield Unit whatever invoke returns.
     */
    internal fun handleNotification(notification: NotificationWrapper) = try {
        EZLog.d("Incomming notification: $notification")
        defaultHandler?.invoke(notification)
        Unit
    } catch (error: Exception) {
        EZLog.e(error.stackTraceToString())
    }

    internal fun handleCustomCommand(command: String, payload: String) = try {
        EZLog.d("Incomming command: $command with custom data $payload")
        // Commands with no registered handler fall through the safe call and do nothing.
        registeredCustomHandlers[command]?.invoke(payload)
        Unit
    } catch (error: Exception) {
        EZLog.e(error.stackTraceToString())
    }

    internal suspend fun registerAsTest(
        environment: String, signature: String, deviceName: String
    ): Result<Unit> = withContext(Dispatchers.IO){
        return@withContext pushService.registerAsTest(environment, signature, deviceName)
    }

    // Lazily started jobs are joined one after another, so queued actions run in order. The
    // buffer is unbounded, so tryEmit never fails while the collector waits on a job.
    private val sequentialFlow = MutableSharedFlow<Job>(
        replay = 2, extraBufferCapacity = Channel.UNLIMITED
    )
    /**
     * A LAZY start keeps the block from running until the collector joins its job. With a null
     * scope the block is dropped without any log.
     */
    private fun sendIntoFlow(applicationScope: CoroutineScope?, block: suspend () -> Unit) {
        applicationScope?.let {
            sequentialFlow.tryEmit(applicationScope.launch(start = CoroutineStart.LAZY) { block() })
        }
    }
}
