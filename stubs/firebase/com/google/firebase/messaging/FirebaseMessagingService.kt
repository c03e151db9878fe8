// Stand-in for Firebase's messaging service: a plain Service that a push reaches by a call of
// onMessageReceived, the way FCM would deliver it, and a new token by onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
