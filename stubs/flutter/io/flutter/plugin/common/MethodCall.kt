// Stand-in for the Flutter engine, which can't be had here: only what the app calls.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** The value under [key] of a map of arguments; null without arguments. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
