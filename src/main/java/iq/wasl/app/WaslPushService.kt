package iq.wasl.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM tokens and messages and hands them to [WaslPush].
 */
class WaslPushService : FirebaseMessagingService() {

    override fun onCreate() {
        // Set up Firebase before the base service starts.
        WaslPush.ensureFirebase(applicationContext)
        super.onCreate()
    }

    override fun onNewToken(token: String) {
        WaslPush.onNewToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        WaslPush.onMessage(applicationContext, message.data)
    }
}
