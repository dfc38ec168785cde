package iq.wasl.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Poll fallback for push delivery: periodically asks the hub for pending
 * notes and hands each fetched note to [WaslPush.onMessage].
 */
object WaslPoll {
    private const val TAG = "wasl"
    private const val PREFS = "wasl_poll"
    private const val WORK = "wasl-notify-poll"
    private const val WORK_NOW = "wasl-notify-poll-now"
    private const val NOW_THROTTLE_MS = 60_000L
    private const val SEEN_KEEP = 300

    /** Guards credential writes in start, stop and the 401 path. */
    private val keyLock = Any()

    const val PATH = "/v1/users/me/notifications/pending"
    private const val EVERY_MINUTES = 15L

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun constraints(): Constraints =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /**
     * Persist the poll credentials and (re-)arm the periodic worker. The
     * cursor and seen-set survive re-arming for the same device. Returns
     * false if any argument is empty.
     */
    fun start(context: Context, base: String, device: String, key: String): Boolean {
        // Returns before any stored state changes.
        if (base.isEmpty() || device.isEmpty() || key.isEmpty()) return false
        synchronized(keyLock) {
            val p = prefs(context)
            val sameDevice = p.getString("device", null) == device
            val edit = p.edit()
                .putString("base", base.trimEnd('/'))
                .putString("device", device)
                .putString("key", key)
                .putBoolean("rejected", false)
            // A different device starts over with no cursor and an empty seen-set.
            if (!sameDevice) edit.remove("cursor").remove("seen")
            edit.commit()
            // UPDATE swaps the request of an existing periodic work instead of leaving the old one
            // in place.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK,
                ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequestBuilder<WaslPollWorker>(EVERY_MINUTES, TimeUnit.MINUTES)
                    .setConstraints(constraints())
                    .build()
            )
        }
        return true
    }

    /** Cancels both poll works and clears the stored credentials. */
    fun stop(context: Context) {
        synchronized(keyLock) {
            val wm = WorkManager.getInstance(context)
            wm.cancelUniqueWork(WORK)
            wm.cancelUniqueWork(WORK_NOW)
            // Clearing everything also drops cursor, seen, last and rejected, so status then reads
            // unconfigured and not rejected.
            prefs(context).edit().clear().commit()
        }
    }

    /**
     * `configured` means a poll key is stored; `rejected` tells whether the
     * hub refused the last one.
     */
    fun status(context: Context): Map<String, Any> {
        val p = prefs(context)
        val key = p.getString("key", null)
        return mapOf(
            "configured" to (!key.isNullOrEmpty()),
            "rejected" to p.getBoolean("rejected", false),
        )
    }

    fun now(context: Context) {
        val p = prefs(context)
        val key = p.getString("key", null)
        if (key.isNullOrEmpty()) return
        // At most one immediate poll per minute after the last answered request; with no stored
        // last the value is 0 and the check passes.
        if (System.currentTimeMillis() - p.getLong("last", 0L) < NOW_THROTTLE_MS) return
        // KEEP: a re-peek already running must not be clobbered mid-flight.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NOW,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<WaslPollWorker>().setConstraints(constraints()).build()
        )
    }

    /**
     * Fetch everything pending since the cursor, deliver each unseen note
     * once, advance the cursor. A 401 retires the stored key and cancels the
     * periodic work; other failures ask for a retry.
     */
    @Synchronized
    fun readOnce(context: Context): Outcome {
        val p = prefs(context)
        val base = p.getString("base", null)
        val device = p.getString("device", null)
        val key = p.getString("key", null)
        // Nothing configured: succeed without retrying.
        if (base.isNullOrEmpty() || device.isNullOrEmpty() || key.isNullOrEmpty()) {
            return Outcome.DONE
        }
        val cursor = p.getString("cursor", null)
        // Without a stored cursor the request asks for everything pending.
        val url = URL(base + PATH + if (cursor.isNullOrEmpty()) "" else "?after=" + cursor)
        val conn = try {
            url.openConnection() as HttpURLConnection
        } catch (e: Exception) {
            return Outcome.RETRY
        }
        return try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Authorization", "Notify $key")
            conn.setRequestProperty("X-Device-Id", device)
            val code = conn.responseCode
            // Stamped for any response code, including 401 and errors, so now() throttles from the
            // last answered request.
            p.edit().putLong("last", System.currentTimeMillis()).apply()
            when (code) {
                401 -> {
                    synchronized(keyLock) {
                        // Only if the stored key is still the one rejected — never
                        // clobber a concurrent re-arm with a fresh, valid key.
                        if (p.getString("key", null) == key) {
                            p.edit().remove("key").putBoolean("rejected", true).commit()
                            // Only the periodic work is cancelled here; start re-arms it with a
                            // new key.
                            WorkManager.getInstance(context).cancelUniqueWork(WORK)
                        }
                    }
                    // DONE rather than RETRY, since a retry would send the same refused key.
                    Outcome.DONE
                }
                200 -> {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)
                    val notes = json.optJSONArray("notes") ?: JSONArray()
                    val seen = LinkedHashSet<String>()
                    p.getString("seen", null)?.let {
                        val a = JSONArray(it)
                        for (i in 0 until a.length()) seen.add(a.optString(i))
                    }
                    // Parse everything first, then persist cursor and seen-set,
                    // then deliver: a crash mid-delivery never re-shows a note.
                    val toDeliver = ArrayList<Map<String, String>>()
                    for (i in 0 until notes.length()) {
                        // Entries that are not objects are skipped.
                        val o = notes.optJSONObject(i) ?: continue
                        val blob = HashMap<String, String>()
                        for (f in o.keys()) blob[f] = o.optString(f)
                        // A note without an op counts as show.
                        if ((blob["op"] ?: "show") == "clear") {
                            // Clear ops skip the seen-set.
                            toDeliver.add(blob)
                            continue
                        }
                        if (seen.add(seenKey(blob))) toDeliver.add(blob)
                    }
                    // Bound the seen-set.
                    val persisted = seen.toList().takeLast(SEEN_KEEP)
                    p.edit()
                        .putString("cursor", json.optString("cursor", cursor ?: ""))
                        .putString("seen", JSONArray(persisted).toString())
                        .commit()
                    for (blob in toDeliver) WaslPush.onMessage(context, blob)
                    Outcome.DONE
                }
                else -> Outcome.RETRY
            }
        } catch (e: Exception) {
            Log.w(TAG, "poll: read failed (${e.javaClass.simpleName})")
            Outcome.RETRY
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Missing fields count as empty: n="a" with no t gives "a|", so notes lacking both share "|"
     * and only the first of them is delivered.
     */
    fun seenKey(blob: Map<String, String>): String =
        (blob["n"] ?: "") + "|" + (blob["t"] ?: "")

    enum class Outcome { DONE, RETRY }
}
