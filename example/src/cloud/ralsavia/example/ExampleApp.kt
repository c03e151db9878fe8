package cloud.ralsavia.example

import android.app.Application
import androidx.work.Configuration
import cloud.ralsavia.android.RalsaVia
import cloud.ralsavia.android.config.NotificationChannelConfig
import cloud.ralsavia.android.handler.CommandHandler
import kotlinx.coroutines.MainScope

/**
 * An app that uses the SDK: configure and init in onCreate, one command handler. WorkManager starts on
 * demand with this app's configuration.
 */
class ExampleApp : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        RalsaVia.configure(this, MainScope()) {
            // The example's run points this at the backend stand-in.
            endpoint = System.getProperty("ralsavia.endpoint")
            notificationChannelConfig = NotificationChannelConfig("news", "News")
        }
        RalsaVia.setCommandHandler("greet", object : CommandHandler<String>() {
            override fun converter(json: String) = json.substringAfter("\"name\":\"").substringBefore('"')

            override fun handle(message: String) {
                println("Command handler got: greet $message")
            }
        })
        RalsaVia.init(this)
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
