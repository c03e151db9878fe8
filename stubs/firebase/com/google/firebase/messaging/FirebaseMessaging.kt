// Stand-in for Firebase Cloud Messaging's client, which needs Google's servers: only the members this
// SDK calls. The token is made here once per process and kept.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val currentToken = "stand-in-" + UUID.randomUUID()

    val token: Task<String>
        get() = Tasks.forResult(currentToken)

    companion object {
        private val messaging by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = messaging
    }
}
