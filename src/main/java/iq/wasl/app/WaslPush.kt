package iq.wasl.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import org.json.JSONObject

/**
 * Push notifications for the app: sets up Firebase when it is configured, draws incoming messages
 * while the app is not in the foreground, and talks to the Dart side over the `wasl/push` method
 * channel. Until `ensureFirebase` returns true the plugin answers `available: false`.
 */
object WaslPush {

    private const val TAG = "wasl"
    private const val PREFS = "wasl_push"

    /** Method channel shared with the Dart side. */
    const val CHANNEL = "wasl/push"

    /** Intent action of a notification tap; [EXTRA_PAYLOAD] carries the notification's JSON payload. */
    const val ACTION_OPEN = "iq.wasl.app.PUSH_OPEN"
    const val EXTRA_PAYLOAD = "iq.wasl.app.PUSH_PAYLOAD"
    private const val EXTRA_KEY = "iq.wasl.app.PUSH_KEY"

    /**
     * Preferences holding a random key that goes into our notification intents. A manifest filter
     * can be matched by another app's intent, so [onIntent] only opens intents that carry this key.
     * First use mints a `UUID` and keeps it.
     */
    private const val OPEN_KEY_PREFS = "wasl_push_open"

    private fun openKey(ctx: Context): String {
        val p = ctx.getSharedPreferences(OPEN_KEY_PREFS, Context.MODE_PRIVATE)
        p.getString("", null)?.let { return it }
        val k = UUID.randomUUID().toString()
        p.edit().putString("", k).commit()
        return k
    }

    // Firebase project identifiers; push stays off while any of them is empty.
    private const val projectId = ""
    private const val appId = ""
    private const val apiKey = ""
    private const val senderId = ""

    fun configured(): Boolean =
        projectId.isNotEmpty() && apiKey.isNotEmpty() && senderId.isNotEmpty() && appId.isNotEmpty()

    private fun hasGoogleServices(ctx: Context): Boolean = try {
        ctx.packageManager.getApplicationInfo("com.google.android.gms", 0).enabled
    } catch (e: PackageManager.NameNotFoundException) {
        false // Google Play services not installed.
    }

    /**
     * Builds, once, `FirebaseApp`. Idempotent and safe to call from the service and the plugin
     * at once.
     */
    @Synchronized
    fun ensureFirebase(ctx: Context): Boolean {
        if (!configured() || !hasGoogleServices(ctx)) return false
        if (FirebaseApp.getApps(ctx).isNotEmpty()) return true
        return try {
            FirebaseApp.initializeApp(
                ctx.applicationContext,
                FirebaseOptions.Builder()
                    .setProjectId(projectId)
                    .setApplicationId(appId)
                    .setApiKey(apiKey)
                    .setGcmSenderId(senderId)
                    .build(),
            )
            true
        } catch (e: Exception) {
            Log.e(TAG, "push: Firebase init failed", e)
            false
        }
    }

    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var channel: MethodChannel? = null

    @Volatile
    private var dartReady = false

    /**
     * A tapped notification's payload waiting until Dart calls `start`. Volatile because it is
     * touched from more than one thread.
     */
    @Volatile
    private var pendingOpen: String? = null

    /** True while the app is in the foreground; incoming messages are then not drawn here. */
    @Volatile
    var foreground: Boolean = false

    fun idOfTag(tag: String): Int {
        // FNV-1a 32-bit hash of the tag → notification id.
        var h = 0x811c9dc5L
        for (b in tag.toByteArray(Charsets.UTF_8)) {
            h = h xor (b.toLong() and 0xff)
            h = (h * 0x01000193L) and 0xffffffffL
        }
        return (h and 0x7fffffffL).toInt()
    }

    /** Channel id → channel importance. */
    private fun importanceOf(id: String): Int = when (id) {
        "orders_in_v1" -> NotificationManager.IMPORTANCE_HIGH
        "reminders_v1", "daily_v1" -> NotificationManager.IMPORTANCE_LOW
        else -> NotificationManager.IMPORTANCE_DEFAULT
    }

    /** Draws a notification from the message data; needs a tag and a title or a body. */
    private fun draw(ctx: Context, d: Map<String, String>) {
        val tag = d[""].orEmpty()
        val title = d[""].orEmpty()
        val body = d[""].orEmpty()
        // Nothing is drawn without a tag, or without both title and body.
        if (tag.isEmpty() || (title.isEmpty() && body.isEmpty())) return
        val nm = NotificationManagerCompat.from(ctx)
        // Notifications turned off by the user.
        if (!nm.areNotificationsEnabled()) return
        // Android 13+: posting needs the runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        val channelId = d[""].orEmpty().ifEmpty { "account_v1" }

        // Create the channel on first use, named after the app.
        ctx.getSystemService(NotificationManager::class.java)?.let {
            if (it.getNotificationChannel(channelId) == null) {
                it.createNotificationChannel(
                    NotificationChannel(
                        channelId,
                        ctx.applicationInfo.loadLabel(ctx.packageManager).toString(),
                        importanceOf(channelId),
                    ),
                )
            }
        }

        // Payload handed to Dart when the notification is tapped.
        val payload = JSONObject().apply {
            put("", d[""].orEmpty())
            put("", d[""].orEmpty())
            put("", body)
            d[""]?.let { if (it.isNotEmpty()) put("", it) }
            d[""]?.let { if (it.isNotEmpty()) put("", it) }
            put("", tag)
            d[""]?.let { if (it.isNotEmpty()) put("", it) }
        }.toString()

        // The tap intent carries the payload and our open key.
        val open = Intent(ctx, MainActivity::class.java).apply {
            action = ACTION_OPEN
            putExtra(EXTRA_PAYLOAD, payload)
            putExtra(EXTRA_KEY, openKey(ctx))
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val id = idOfTag(tag)
        val tap = PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val silent = d[""] == "true"
        val lines = d[""].orEmpty().split(*charArrayOf()).filter { it.isNotBlank() }

        val notification = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.ic_stat_wasl)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(
                when (importanceOf(channelId)) {
                    NotificationManager.IMPORTANCE_HIGH -> NotificationCompat.PRIORITY_HIGH
                    NotificationManager.IMPORTANCE_LOW -> NotificationCompat.PRIORITY_LOW
                    else -> NotificationCompat.PRIORITY_DEFAULT
                },
            )
            .apply {
                // Expandable: separate lines as an inbox, otherwise the whole body as big text.
                if (lines.isEmpty()) {
                    setStyle(NotificationCompat.BigTextStyle().bigText(body))
                } else {
                    setStyle(NotificationCompat.InboxStyle().setSummaryText(body).also { s -> lines.forEach(s::addLine) })
                }

                // Silent: no sound or vibration, and alert only once.
                if (silent) {
                    setSilent(true).setOnlyAlertOnce(true)
                }

                // Lock screen: a given public title/body replaces the private content there.
                d[""]?.takeIf { it.isNotEmpty() }?.let { s ->
                    val parts = s.split(*charArrayOf(), limit = 2)
                    val publicTitle = parts[0]
                    val publicBody = if (1 < parts.size) parts[1] else ""

                    val pub = NotificationCompat.Builder(ctx, channelId)
                        .setSmallIcon(R.drawable.ic_stat_wasl)
                        .setContentTitle(publicTitle)
                        .setContentText(publicBody)
                        .build()
                    setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setPublicVersion(pub)
                } ?: setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            }
            .build()

        nm.notify(tag, id, notification)
    }

    fun attach(ctx: Context, messenger: BinaryMessenger) {
        val app = ctx.applicationContext
        // Drop the handler of a previous engine.
        channel?.setMethodCallHandler(null)
        dartReady = false

        val ch = MethodChannel(messenger, CHANNEL)
        ch.setMethodCallHandler { call, result ->
            when (call.method) {
                // Dart is listening: report availability and hand over a pending tap.
                "start" -> {
                    dartReady = true
                    val open = pendingOpen
                    pendingOpen = null
                    result.success(
                        mapOf(
                            "available" to ensureFirebase(app),
                            "kind" to "",
                            "open" to open,
                        ),
                    )
                }
                "token" -> token(app, result)
                "pollStatus" -> {
                    result.success(WaslPoll.status(app))
                }
                "pollStart" -> {
                    val base = call.argument<String>("base") ?: ""
                    val device = call.argument<String>("device") ?: ""
                    val key = call.argument<String>("key") ?: ""
                    result.success(WaslPoll.start(app, base, device, key))
                }
                "pollStop" -> {
                    WaslPoll.stop(app)
                    result.success(null)
                }
                "pollNow" -> {
                    WaslPoll.now(app)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        channel = ch
    }

    fun detach() {
        channel?.setMethodCallHandler(null)
        channel = null
        dartReady = false
    }

    private fun token(ctx: Context, result: MethodChannel.Result) {
        if (!ensureFirebase(ctx)) {
            result.success(null)
            return
        }
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val t = if (task.isSuccessful) task.result else null
                t?.let { remember(ctx, it) }
                val msg = t?.let { mapOf("token" to it, "kind" to "") }
                main.post { result.success(msg) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "push: no token (${e.javaClass.simpleName})")
            result.success(null)
        }
    }

    private fun remember(ctx: Context, token: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("token", token).apply()
    }

    /** Called from `WaslPushService.onNewToken`. */
    fun onNewToken(ctx: Context, token: String) {
        remember(ctx, token)
        main.post {
            if (dartReady) channel?.invokeMethod("token", mapOf("token" to token, "kind" to ""))
        }
    }

    /** Handles an intent that may come from a tap on one of our notifications. */
    fun onIntent(ctx: Context, intent: Intent?) {
        if (intent == null) return

        val payload = intent.getStringExtra(EXTRA_PAYLOAD) ?: return
        val key = intent.getStringExtra(EXTRA_KEY)
        // Drop the extras so the same intent is not handled twice.
        intent.removeExtra(EXTRA_PAYLOAD)
        intent.removeExtra(EXTRA_KEY)

        if (intent.action != ACTION_OPEN || key == null || key != openKey(ctx)) {
            // Not from one of our notifications.
            Log.w(TAG, "push: an open request that is not one of our notes was ignored")
            return
        }

        if (dartReady && channel != null) {
            channel?.invokeMethod("open", payload)
        } else {
            // Dart is not listening yet: keep it for `start`.
            pendingOpen = payload
        }
    }

    /**
     * Called from `WaslPushService.onMessageReceived`. A `clear` message cancels the tagged
     * notification; any other is drawn unless the app is in the foreground. Dart hears of every
     * message.
     */
    fun onMessage(ctx: Context, data: Map<String, String>) {
        try {
            val tag = data[""].orEmpty()
            val kind = data[""].orEmpty()

            if (kind == "clear") {
                if (tag.isNotEmpty()) NotificationManagerCompat.from(ctx).cancel(tag, idOfTag(tag))
            } else if (!foreground) {
                draw(ctx, data)
            }
        } catch (e: Exception) {
            Log.e(TAG, "push: message not drawn", e)
        }

        main.post { if (dartReady) channel?.invokeMethod("message", HashMap(data)) }
    }
}
