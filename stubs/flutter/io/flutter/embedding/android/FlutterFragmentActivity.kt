// Stand-in for the Flutter engine, which can't be had here: only what the app calls.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/** Makes an engine in onCreate and hands it to [configureFlutterEngine], as Flutter does. */
open class FlutterFragmentActivity : Activity() {
    /** The engine of this activity, for whoever plays the Dart side. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
