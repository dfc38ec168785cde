/*
 * Tests push handling by driving a Host that plays the Dart side and FCM, calling the push channel
 * by method name and checking what the app sent back to Dart in heard. The first test sends FCM
 * messages, pausing and resuming the activity. It checks which messages draw notifications, that a
 * tap is handed over once through start, and that tokens are reported. The other two start polling
 * against a local NotesHub and run the queued work. They check delivery, the cursor and repeat
 * filtering, scheduling by pollNow and pollStop, a refused key, and a retry after a server error.
 */
package iq.wasl.app

import android.Manifest
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import com.sun.net.httpserver.HttpServer
import iq.wasl.hub.NotesHub
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Push through FCM and the poll fallback, with WaslPushService and WaslPollWorker run as the host runs them. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Calls a method on the push channel as Dart would; the tests read the answer from the
     * returned value.
     */
    private fun Host.push(method: String, args: Any? = null) = call(WaslPush.CHANNEL, method, args)

    /**
     * Keeps only forwarded messages, so opens and tokens in heard don't change the counts.
     */
    private fun Host.messages() = heard.filter { it.startsWith("wasl/push message") }

    @Test
    fun pushDrawsInTheBackgroundAndHandsTheTapToDart() {
        val host = Host()
        host.grant(Manifest.permission.POST_NOTIFICATIONS)
        // Pausing first makes the message draw a notification; later in this test a message sent
        // while resumed draws none.
        host.controller.pause()
        host.fcm(mapOf("" to "order 7"))
        assertEquals(listOf("order 7"), host.notifications().map { it.tag })
        host.controller.resume()
        host.tap()
        // The tap before the first start sends nothing to Dart; its payload waits for start.
        assertEquals("Dart has not started", emptyList<String>(), host.heard)

        val start = host.push("start").value as Map<*, *>
        assertEquals(false, start["available"])
        // The payload's single key is the empty string, so its JSON is {"":"order 7"}.
        assertEquals("{\"\":\"order 7\"}", start["open"])
        assertNull("handed over once", (host.push("start").value as Map<*, *>)["open"])
        assertNull("Firebase is not configured", host.push("token").value)

        host.fcm(mapOf("" to "in front"))
        // The tap already cleared the earlier notification, and a message sent while resumed draws
        // none, so the list is empty.
        assertEquals("tapped away, and none drawn in front", emptyList<String>(), host.notifications().map { it.tag })
        host.controller.pause()
        host.fcm(mapOf("" to "behind"))
        assertEquals(listOf("behind"), host.notifications().map { it.tag })
        // Both messages reach Dart whether the activity was paused or not; the map prints as {=…}
        // because its key is empty.
        assertEquals(listOf("wasl/push message {=in front}", "wasl/push message {=behind}"), host.messages())

        host.controller.resume()
        host.tap()
        assertEquals("wasl/push open {\"\":\"behind\"}", host.heard.last())
        host.newIntent(Intent(WaslPush.ACTION_OPEN).putExtra(WaslPush.EXTRA_PAYLOAD, "{\"forged\":1}"))
        // The count of opens stays at one from the tap above.
        assertEquals("an open without the app's key is ignored", 1, host.heard.count { "open" in it })

        host.fcmToken("t-2")
        assertEquals("wasl/push token {token=t-2, kind=}", host.heard.last())
    }

    @Test
    fun pollDeliversEachHubNoteOnceAndFollowsTheCursor() {
        NotesHub("k").use { hub ->
            val host = Host()
            host.push("start")
            // An empty base is refused with false, and pollStatus then shows nothing configured.
            assertEquals(false, host.push("pollStart", mapOf("base" to "", "device" to "d1", "key" to "k")).value)
            assertEquals(mapOf("configured" to false, "rejected" to false), host.push("pollStatus").value)

            assertEquals(true, host.push("pollStart", mapOf("base" to hub.base + "/", "device" to "d1", "key" to "k")).value)
            hub.add("""{"n":"1","t":"a"}""")
            hub.add("""{"op":"clear","n":"2"}""")
            host.work()
            assertEquals(listOf("wasl/push message {t=a, n=1}", "wasl/push message {op=clear, n=2}"), host.messages())

            hub.add("""{"n":"1","t":"a"}""")
            hub.add("""{"n":"3","t":"b"}""")
            host.work()
            // The hub now holds four notes and the last cursor was "2", so it serves notes 3 and
            // 4; note 3 repeats n=1 and is dropped, leaving only n=3 new.
            assertEquals("the cursor holds back the clear, the seen-set the repeat", "wasl/push message {t=b, n=3}", host.messages().last())
            assertEquals(3, host.messages().size)

            host.push("pollNow")
            // Only one job is enqueued after pollNow right after a poll.
            assertEquals("pollNow waits a minute after the last poll", 1, enqueued(host).size)

            host.push("pollStop")
            assertEquals(mapOf("configured" to false, "rejected" to false), host.push("pollStatus").value)
            assertEquals(emptyList<WorkInfo>(), enqueued(host))
        }
    }

    @Test
    fun pollRetiresARefusedKeyAndRetriesAServerError() {
        NotesHub("k").use { hub ->
            val host = Host()
            host.push("pollStart", mapOf("base" to hub.base, "device" to "d1", "key" to "old"))
            host.push("pollNow")
            // The key "old" doesn't match the hub's "k"; pollStart and pollNow leave two jobs
            // queued.
            assertEquals(2, enqueued(host).size)
            host.work()
            // The hub answers 401, so the poll marks the key rejected, clears the setup and leaves
            // no work queued.
            assertEquals(mapOf("configured" to false, "rejected" to true), host.push("pollStatus").value)
            assertEquals(emptyList<WorkInfo>(), enqueued(host))
        }

        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Answers 503 with no body on every path.
        failing.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        failing.start()
        try {
            val host = Host()
            host.push("pollStart", mapOf("base" to "http://127.0.0.1:${failing.address.port}", "device" to "d1", "key" to "k"))
            // Builds the worker directly so its Result can be compared.
            val worker = TestWorkerBuilder.from(host.app, WaslPollWorker::class.java, SynchronousExecutor()).build()
            assertEquals(ListenableWorker.Result.retry(), worker.doWork())
            // A server error keeps the setup and doesn't mark the key rejected.
            assertEquals(mapOf("configured" to true, "rejected" to false), host.push("pollStatus").value)
        } finally {
            failing.stop(0)
        }
    }

    /**
     * Lists only ENQUEUED work, blocking on the returned future.
     */
    private fun enqueued(host: Host) =
        WorkManager.getInstance(host.app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
}
