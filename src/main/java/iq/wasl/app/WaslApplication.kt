package iq.wasl.app

import android.app.Application

/// Initializes Firebase when the process starts.
class WaslApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate() runs before any activity is created.
        WaslPush.ensureFirebase(this)
    }
}
