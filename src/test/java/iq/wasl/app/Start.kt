/*
 * Plays a script file, named by the script system property, one command per line against a Host,
 * printing what the app sends to Dart and to the printer. Blank lines and lines starting with #
 * are skipped, and $HUB is replaced by the current hub's base. Most commands act on the host or
 * the activity controller. A first word containing a slash is a channel call with a method and
 * optional JSON arguments, whose answer is printed. host.idle() runs after each line.
 */
package iq.wasl.app

import android.content.Intent
import android.net.Uri
import iq.wasl.hub.NotesHub
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app under Robolectric as a phone would, with the host's part (Dart side, FCM, device,
 * printer, pickers, notes hub) played from a script. Left out of the plain test run; the README starts it:
 * `mvn -q test -Dtest=Start -Dscript=FILE`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: error("name a script: -Dscript=FILE"))
        val host = Host()
        host.onDart = { println("dart <- $it") }
        host.onPrinter = { println("printer <- $it bytes") }
        var hub: NotesHub? = null
        for (raw in script.readLines()) {
            // $HUB stays as written until a hub command has started a hub.
            val line = raw.trim().replace("\$HUB", hub?.base ?: "\$HUB")
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // At most three words, so JSON in the third keeps its spaces; e.g. `wasl/push
            // pollStart {"a": 1}` gives channel, method and the whole object.
            val words = line.split(Regex("\\s+"), limit = 3)
            val rest = line.substringAfter(' ', "")
            when (words[0]) {
                "grant" -> host.grant(*rest.split(' ').toTypedArray())
                "bluetooth" -> host.bluetooth(rest == "on")
                "pair" -> host.pair(words[1], words.getOrElse(2) { "" })
                "paper-out" -> host.paperOut = true
                "screen-off" -> host.screenOff()
                "lock" -> host.lock()
                "pause" -> host.controller.pause()
                "resume" -> host.controller.resume()
                "stop" -> host.controller.stop()
                "start" -> host.controller.start()
                "destroy" -> host.controller.destroy()
                "clip" -> host.clip(rest)
                "intent" -> {
                    val json = JSONObject(rest)
                    // The action defaults to VIEW; data is set only when given, and extras go in
                    // as strings.
                    val intent = Intent(json.optString("action", Intent.ACTION_VIEW))
                    json.optString("data").takeIf { it.isNotEmpty() }?.let { intent.data = Uri.parse(it) }
                    json.optJSONObject("extras")?.let { e -> e.keys().forEach { intent.putExtra(it, e.getString(it)) } }
                    host.newIntent(intent)
                    @Suppress("DEPRECATION")
                    val extras = intent.extras?.let { b -> b.keySet().associateWith { b.get(it) } } ?: emptyMap()
                    println("intent data=${intent.data} extras=${Host.show(extras)}")
                }
                "fcm" -> host.fcm(JSONObject(rest).let { o -> o.keys().asSequence().associateWith { o.getString(it) } })
                "fcm-token" -> host.fcmToken(rest)
                "notifications" -> host.notifications().forEach {
                    val extras = it.notification.extras
                    // Title and text come from the notification's standard extras keys.
                    println("notification ${it.tag}: ${extras.getCharSequence("android.title")} / ${extras.getCharSequence("android.text")}")
                }
                "tap" -> println(if (host.tap() == null) "no notification" else "tapped")
                "pick" -> host.pick(File(rest).absoluteFile)
                "cancel" -> host.pick(null)
                "hub" -> {
                    // Closing the previous hub stops its server before a new one is started.
                    hub?.close()
                    hub = NotesHub(rest).also { println("hub at ${it.base}") }
                }
                "note" -> hub?.add(JSONObject(rest).toString()) ?: println("no hub")
                "work" -> host.work()
                else -> if ('/' in words[0] && words.size > 1) {
                    // Only a JSON object is accepted as arguments; without a third word the call
                    // gets null.
                    val args = if (words.size > 2) fromJson(JSONObject(words[2])) else null
                    val (channel, method) = words
                    host.call(channel, method, args) { println("$channel $method -> $it") }
                } else {
                    println("unknown: $line")
                }
            }
            host.idle()
        }
        // Stops the last hub's server when the script ends.
        hub?.close()
    }

    /** JSON as the Dart side sends it: an object as a map, an array of numbers as a byte array (Uint8List). */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> {
            val items = (0 until value.length()).map { fromJson(value.get(it)) }
            // All-number arrays become bytes, truncated by toByte, so [1, 255] gives 1 and -1; an
            // empty array becomes an empty ByteArray.
            if (items.all { it is Number }) ByteArray(items.size) { (items[it] as Number).toByte() } else items
        }
        // JSON null becomes Kotlin null.
        JSONObject.NULL -> null
        else -> value
    }
}
