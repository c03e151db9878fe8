// Stand-in for Firebase's push message: just its data map.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
