// Stand-in for the Flutter engine, which can't be had here: only what the app calls. No byte codec:
// calls pass as objects.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

/** Routes calls between the app's method channels and the Dart side, by channel name. */
class BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    /** Whoever listens as Dart: hears each call the app makes with `invokeMethod`. */
    @Volatile
    var dart: ((channel: String, call: MethodCall) -> Unit)? = null

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    internal fun toDart(channel: String, call: MethodCall) {
        dart?.invoke(channel, call)
    }

    /** The Dart side calls [method] on [channel]; a channel with no handler answers notImplemented. */
    fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }
}
