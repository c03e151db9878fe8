/*
 * The RalsaVia singleton wires push messaging together. init stores the caller's scope, builds the
 * notification config, the tag storage and the PushService, then starts a background session sync
 * and queues the server init. The server init and every tag change are wrapped as lazily started
 * jobs and emitted into sequentialFlow. A single collector joins each job before taking the next,
 * so these jobs run strictly in emission order. Incoming messages are routed either to the default
 * NotificationHandler or to a CommandHandler registered for their type.
 */
package cloud.ralsavia.android

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import cloud.ralsavia.android.config.Config
import cloud.ralsavia.android.handler.CommandHandler
import cloud.ralsavia.android.handler.NotificationHandler
import cloud.ralsavia.android.message.NotificationWrapper
import cloud.ralsavia.android.model.Tag
import cloud.ralsavia.core.PushService
import cloud.ralsavia.core.http.Result
import cloud.ralsavia.core.preference.KMMPreference
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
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

/**
 * The main class that configures and initializes push services. All other public functions in RalsaVia and the library
 * are contained in RalsaVia-related classes
 */
object RalsaVia {

    /**
     * Keyed by command type; registering the same type again replaces the earlier handler, and
     * handleCustomCommand reads this map.
     */
    private val registeredCustomHandlers = hashMapOf<String, CommandHandler<*>>()

    /**
     * Keeps the session sync started by init so that a repeated init can cancel one still running.
     */
    private var syncJob: Job? = null

    /**
     * Null until init runs; before that, handleNotification does nothing with incoming
     * notifications.
     */
    private var defaultHandler: NotificationHandler? = null


    /**
     * Service used to talk to the push server.
     */
    internal lateinit var pushService: PushService


    /**
     * Local tag store. The init sync sends readTags to the server when isProfileDirty reports
     * true, and successful tag edits call clearDirty.
     */
    internal lateinit var tags: Tags


    /**
     * The empty channel values are replaced in init by the package name and "Notifications" before
     * the handler is built from them.
     */
    private var defaultConfig: Config = Config(channelId = "", channelName = "", icon = R.drawable.bell)


    /**
     * Null until init; sendIntoFlow launches nothing while it is null, so tag calls made before
     * init are dropped.
     */
    private var applicationScope: CoroutineScope? = null


    /**
     * Lazily started jobs that are executed one after another.
     */
    internal val sequentialFlow =
        MutableSharedFlow<Job>(
            1, 200, BufferOverflow.DROP_OLDEST
        )

    /**
     * Global exception handler for `RalsaVia`
     */
    private val exceptionHandler = CoroutineExceptionHandler { context, exception ->
        EZLog.e("CoroutineExceptionHandler got $exception. in $context")
    }

    /**
     * Initialize the`RalsaVia` for use.
     *
     * @param context Application context
     * @param applicationScope [CoroutineScope] scope to execute coroutines
     * @param config Configuration block
     */
    fun init(
        context: Application,
        applicationScope: CoroutineScope,
        config: (Config.() -> Unit)? = null
    ) {
        this.applicationScope = applicationScope

        defaultConfig = defaultConfig.copy(
            channelId = context.packageName,
            channelName = "Notifications"
        )

        // Undispatched, so the collector subscribes before init returns and jobs queued right
        // after are buffered instead of replacing one another in the single replay slot.
        applicationScope.launch(exceptionHandler, CoroutineStart.UNDISPATCHED) {
            // join starts a LAZY job and waits for it to finish, so queued jobs run one at a time
            // in the order they were emitted.
            sequentialFlow.collect { it.join() }
        }

        if (config != null) {
            // Mutates defaultConfig in place. Without a config block the handler below keeps the
            // defaults.
            defaultConfig.apply(config)
            // The log level is applied only when a config block is given; otherwise EZLog keeps
            // its current level.
            EZLog.setLogLevel(defaultConfig.logLevel)
        }
        defaultHandler = NotificationHandler(
            context, defaultConfig.channelId, defaultConfig.channelName, defaultConfig.icon
        )

        // tags and pushService must be assigned before the jobs below are launched, because both
        // jobs read them.
        tags = createTagsStorage(context)

        pushService = createPushService(context)

        // A repeated init cancels the previous sync so that two syncs never run side by side.
        if (syncJob?.isActive == true) {
            syncJob?.cancel()
            syncJob = null
        }

        syncJob = applicationScope.launch(exceptionHandler) {
            // The session is recorded only when a token arrives. A dirty profile is then resent in
            // full from the stored tags.
            obtainToken()?.let { token ->
                pushService.recordAppSession()
                if (tags.isProfileDirty()) {
                    pushService.updateProfile(tags.readTags())
                }
            }
        }

        // Queued through the flow so that tag calls made after init run only once the server init
        // has finished.
        sendIntoFlow(applicationScope) {
            val token = obtainToken()
            val result = pushService.init(token!!)
            if (result)
                EZLog.i("RalsaVia sdk v1.0.8 initialized")
            else
                EZLog.e("RalsaVia initialize failed.")
            // The version tags are stored locally only; no modifyProfile call is made for them
            // here.
            tags.addTags(
                listOf(
                    Tag("Version", context.versionName, false),
                    Tag("BuildNumber", context.versionCode, false)
                )
            )
        }
    }

    /**
     * Bridges the Firebase token Task into a suspend call. A failed task resumes through the
     * failure listener, and exceptions thrown synchronously while requesting the token are
     * rethrown the same way.
     */
    internal suspend fun obtainToken(): String? = suspendCancellableCoroutine { continuation ->
        try {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (task.isSuccessful)
                        continuation.resume(task.result)
                }
                .addOnFailureListener { exception ->
                    continuation.resumeWithException(exception)
                }
        } catch (exception: Exception) {
            continuation.resumeWithException(exception)
        }
    }

    /**
     * Builds a fresh PushService from the given context and replaces the one created in init, so
     * unregistering does not depend on init having run.
     */
    suspend fun unregister(context: Context): Result<Unit> {
        pushService = createPushService(context)
        val result = pushService.unregister()
        if (result.isSuccess()) {
            EZLog.i("Your device was unregistered from service")
        } else {
            EZLog.e("Device was not unregistered. Cause: ${result.exceptionOrNull()?.stackTraceToString()}")
        }
        return result
    }

    fun setCommandHandler(type: String, handler: CommandHandler<*>) {
        registeredCustomHandlers[type] = handler
        EZLog.i("Command handler $handler registered")
    }


    /**
     * The tag is stored locally first, then sent as a one-entry map. The dirty flag is cleared
     * only on success and only for a tag that is not a server tag.
     */
    fun addTag(tag: Tag) {
        sendIntoFlow(applicationScope) {
            tags.addTag(tag)
            if (pushService.modifyProfile(
                    mapOf(
                        tag.key to tag.value
                    )
                )
            ) {
                if (tag.isServerTag.not())
                    tags.clearDirty()
                EZLog.d("Tag $tag added successfully")
            } else {
                EZLog.w("Tag $tag was not added successfully")

            }
        }
    }

    fun addTags(tags: List<Tag>) {
        applicationScope?.let { scope ->
            sendIntoFlow(scope) {
                // Qualified because the parameter tags shadows the property of the same name.
                RalsaVia.tags.addTags(tags)
                if (pushService.modifyProfile(
                        tags.associate { tag -> tag.key to tag.value }
                    )
                ) {
                    // Clears the flag when at least one tag is not a server tag. For example,
                    // [server, local] gives all = false, so the flag is cleared. An empty list
                    // gives all = true, so the flag is kept.
                    if (tags.all { it.isServerTag }.not())
                        RalsaVia.tags.clearDirty()
                    EZLog.d("Tags successfully added")
                } else {
                    EZLog.w("Tags was not added successfully")
                }
            }
        }
    }


    fun deleteTag(tag: Tag) {
        applicationScope?.let { scope ->
            sendIntoFlow(scope) {
                tags.deleteTag(tag)
                // A deletion is sent to the server as the tag key mapped to null.
                if (pushService.modifyProfile(
                        mapOf(
                            tag.key to null
                        )
                    )
                ) {
                    if (tag.isServerTag.not())
                        tags.clearDirty()
                    EZLog.d("Tag $tag was successfully deleted")
                } else {
                    EZLog.w("Tag $tag was not deleted successfully")
                }
            }
        }
    }

    fun deleteTags(tags: List<Tag>) {
        applicationScope?.let { scope ->
            sendIntoFlow(scope) {
                RalsaVia.tags.deleteTags(tags)
                // Every key in the list is mapped to null, so all of them are removed in one
                // request.
                if (pushService.modifyProfile(
                        tags.associate { tag -> tag.key to null }
                    )
                ) {
                    if (tags.all { it.isServerTag }.not())
                        RalsaVia.tags.clearDirty()
                    EZLog.d("Tags successfully deleted")
                } else {
                    EZLog.w("Tags were not deleted successfully")
                }
            }
        }
    }


    private fun createTagsStorage(context: Context): Tags {
        return Tags(context)
    }

    private fun createPushService(context: Context): PushService {
        // The context must be a ContextWrapper, otherwise this cast throws; Application and
        // Activity both qualify.
        val preference = KMMPreference(context as ContextWrapper)
        val licenseKey = context.ralsaVia_licenseKey
        // An empty key is only logged; the service is still built with it.
        if (licenseKey.isEmpty()) {
            EZLog.e(
                "licenseKey is empty. Probably you forgot to define a ralsaVia_licenseKey string in the manifest: \n<meta-data android:name=\"ralsaVia_licenseKey\"\n            android:value=\"yourLicenseKey\" />"
            )
        } else
            EZLog.d("licenseKey is set")
        return PushService(
            preference, licenseKey, false, "1.0.8"
        )
    }


    /**
     * Exceptions from the handler are logged and not propagated to the caller.
     */
    internal fun handleNotification(notification: NotificationWrapper) {
        try {
            EZLog.d("Incomming notification: $notification")
            defaultHandler?.invoke(notification)
        } catch (exception: Exception) {
            EZLog.e(exception.stackTraceToString())
        }
    }

    internal fun handleCustomCommand(command: String, payload: String) {
        try {
            EZLog.d("Incomming command: $command with custom data $payload")
            // Commands with no registered handler are silently ignored.
            registeredCustomHandlers[command]?.invoke(payload)
        } catch (exception: Exception) {
            EZLog.e(exception.stackTraceToString())
        }
    }

    internal suspend fun registerAsTest(
        environment: String, signature: String, deviceName: String
    ): Result<Unit> {
        // The registration request runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            pushService.registerApplication(environment, signature, deviceName)
        }
    }

    private fun sendIntoFlow(scope: CoroutineScope?, block: suspend () -> Unit) {
        // The LAZY start means the job does not run until the collector in init joins it, and
        // exceptionHandler logs any failure.
        scope?.launch(exceptionHandler, CoroutineStart.LAZY) { block() }?.let {
            // With DROP_OLDEST, tryEmit does not fail. Once the 1 replay slot plus 200 extra slots
            // are full, the oldest waiting job is discarded and never started.
            sequentialFlow.tryEmit(
                it
            )
        }

    }

}
