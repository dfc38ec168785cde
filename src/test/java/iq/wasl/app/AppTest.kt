/*
 * Drives MainActivity's platform channels from the Dart side through Host under Robolectric. Each
 * answer is checked against what the shadowed system recorded: started intents, window flags,
 * played tones, haptic feedback, files on disk and the package record. Every test builds its own
 * Host, which creates, starts and resumes the activity, so the channels exist before the first
 * call and later lifecycle steps go through host.controller. Backup calls are paired with
 * host.pick, because a picker holds its call unanswered until the result comes back through
 * onActivityResult.
 */
package iq.wasl.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.media.ToneGenerator
import android.net.Uri
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.WindowManager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

/** The host activity's own channels, backup, till sound, integrity and the link filter, through the running app. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Reads the device-lock flag; the tests expect true once after a lock and false on every read
     * after that.
     */
    private fun Host.consumeLocked() = call("wasl/device_lock", "consumeLocked").value

    @Test
    fun deviceLockReportsEachLockOnceAndKeepAwakeEndsAtStop() {
        val host = Host()
        // The first read is discarded so that whatever the start left recorded does not reach the
        // asserts below.
        host.consumeLocked()
        host.screenOff()
        // Screen-off is told to Dart at once with a null argument, and it is also kept for the
        // next consumeLocked.
        assertEquals(listOf("wasl/device_lock locked null"), host.heard)
        assertEquals(true, host.consumeLocked())
        assertEquals(false, host.consumeLocked())

        val awake = { host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        host.call("wasl/device_lock", "keepAwake", mapOf("on" to true))
        assertTrue(awake())
        host.call("wasl/device_lock", "keepAwake", mapOf("on" to false))
        assertFalse(awake())

        host.call("wasl/device_lock", "keepAwake", mapOf("on" to true))
        // Stopping the activity must clear FLAG_KEEP_SCREEN_ON even though Dart never turned it
        // off.
        host.controller.pause().stop()
        assertFalse(awake())
        assertEquals("a stop with the device unlocked is no lock", false, host.consumeLocked())
        host.controller.restart().resume()
        // Only a stop made while the keyguard is locked counts as a lock, unlike the unlocked stop
        // above.
        host.lock()
        host.controller.pause().stop()
        assertEquals(true, host.consumeLocked())
    }

    @Test
    fun destroyRemovesEveryChannel() {
        val host = Host()
        // After destroy, no handler is left on any of these channels, so any method, here state,
        // comes back not implemented.
        host.controller.pause().stop().destroy()
        for (channel in listOf("wasl/device_lock", "wasl/system", "wasl/printer", "wasl/backup", "wasl/till_sound", "wasl/integrity", "wasl/push")) {
            assertTrue(channel, host.call(channel, "state").notImplemented)
        }
    }

    @Test
    fun systemHelpers() {
        val host = Host()
        val started = shadowOf(host.activity)
        // With kind bluetooth the Bluetooth settings open; with no kind, the call below opens this
        // app's details page, addressed by a package URI.
        assertEquals(true, host.call("wasl/system", "openSettings", mapOf("kind" to "bluetooth")).value)
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started.nextStartedActivity.action)
        assertEquals(true, host.call("wasl/system", "openSettings").value)
        val details = started.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:iq.wasl.app", details.dataString)

        // Before anything is copied the timestamp is null; after a clip is set it is a positive
        // Long.
        assertNull(host.call("wasl/system", "clipTimestamp").value)
        host.clip("INV-7")
        assertTrue((host.call("wasl/system", "clipTimestamp").value as Long) > 0)

        assertEquals(false, host.call("wasl/system", "openWhatsApp").value)
        // The messaging app is reached through the intent's selector, which must carry the
        // messaging category.
        assertEquals(true, host.call("wasl/system", "openMessages").value)
        assertTrue(started.nextStartedActivity.selector!!.hasCategory(Intent.CATEGORY_APP_MESSAGING))
        assertEquals(true, host.call("wasl/system", "moveTaskToBack").value)
        assertTrue(host.call("wasl/system", "reboot").notImplemented)
    }

    @Test
    fun linksKeepOnlyWaslAndHttpsDataAndNeverTheRoute() {
        // ftp is neither wasl nor https, so its data is dropped at launch. The route extra is
        // removed as well, while other extras such as k are kept.
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("ftp://x/y")).putExtra("route", "/admin").putExtra("k", "v")
        val host = Host(launch)
        assertNull(host.activity.intent.data)
        assertFalse(host.activity.intent.hasExtra("route"))
        assertEquals("v", host.activity.intent.getStringExtra("k"))
        assertEquals("https://x/y", host.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://x/y"))).dataString)
        // The scheme check ignores case, so WASL is kept, but route is stripped from a kept link
        // too.
        val kept = host.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("WASL://sale/1")).putExtra("route", "/admin"))
        assertEquals("WASL://sale/1", kept.dataString)
        assertFalse(kept.hasExtra("route"))
        assertNull(host.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("content://x/1"))).data)
    }

    @Test
    fun backupSavesAndOpensThroughThePickers() {
        val host = Host()
        val file = tmp.newFile("backup.bin")
        val bytes = byteArrayOf(1, 2, 3, -1)

        val save = host.call("wasl/backup", "save", mapOf("name" to "backup.bin", "bytes" to bytes))
        // The save stays unanswered while the create-document picker is open, and since pending is
        // set, any second request meanwhile gets busy.
        assertFalse(save.done)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, host.picker()!!.intent.action)
        assertEquals("busy", host.call("wasl/backup", "open").code)
        // The picker answers with the temp file, so the bytes go out through the content resolver;
        // the -1 checks that a byte above 127 comes through unchanged.
        host.pick(file)
        assertEquals(true, save.value)
        assertArrayEquals(bytes, file.readBytes())

        val open = host.call("wasl/backup", "open")
        host.pick(file)
        assertArrayEquals(bytes, open.value as ByteArray)

        // A cancelled save answers false and a cancelled open answers null, so done is checked to
        // tell that null apart from no answer.
        val cancelledSave = host.call("wasl/backup", "save", mapOf("name" to "b", "bytes" to bytes))
        host.pick(null)
        assertEquals(false, cancelledSave.value)
        val cancelledOpen = host.call("wasl/backup", "open")
        host.pick(null)
        assertTrue(cancelledOpen.done)
        assertNull(cancelledOpen.value)

        val failed = host.call("wasl/backup", "save", mapOf("name" to "b", "bytes" to bytes))
        // A path under directories that do not exist cannot be opened for writing, and the
        // exception is reported as the io error.
        host.pick(File(tmp.root, "missing/dir/b"))
        assertEquals("io", failed.code)
        // A save without bytes is refused with the save error before any picker opens.
        assertEquals("save", host.call("wasl/backup", "save", mapOf("name" to "b")).code)

        // With activity checking on, nothing resolves the picker intent, so starting it throws and
        // the call gets unavailable. The second call must also get unavailable and not busy, which
        // shows pending was cleared.
        shadowOf(host.app).checkActivities(true)
        assertEquals("unavailable", host.call("wasl/backup", "open").code)
        assertEquals("a picker that never opened leaves none pending", "unavailable", host.call("wasl/backup", "open").code)
        shadowOf(host.app).checkActivities(false)

        // A result for request code 7 is not one of the channel's codes, so onActivityResult
        // returns false and the held open stays unanswered.
        val held = host.call("wasl/backup", "open")
        host.activity.startActivityForResult(Intent("other"), 7)
        shadowOf(host.activity).receiveResult(Intent("other"), Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertFalse("another request's result goes on to super", held.done)
    }

    @Test
    fun tillSoundPlaysEachCueAndHaptic() {
        val host = Host()
        // Tones are checked in cue order: sale plays ACK, added BEEP, merged BEEP2 and rejected
        // NACK.
        for (cue in listOf("sale", "added", "merged", "rejected")) {
            assertEquals(cue, true, host.call("wasl/till_sound", "play", mapOf("cue" to cue)).value)
        }
        assertEquals(
            listOf(ToneGenerator.TONE_PROP_ACK, ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_BEEP2, ToneGenerator.TONE_PROP_NACK),
            ShadowToneGenerator.getPlayedTones().map { it.type() },
        )
        assertEquals(false, host.call("wasl/till_sound", "play", mapOf("cue" to "fanfare")).value)

        val decor = shadowOf(host.activity.window.decorView)
        host.call("wasl/till_sound", "haptic", mapOf("kind" to "confirm"))
        assertEquals(HapticFeedbackConstants.CONFIRM, decor.lastHapticFeedbackPerformed())
        host.call("wasl/till_sound", "haptic", mapOf("kind" to "reject"))
        assertEquals(HapticFeedbackConstants.REJECT, decor.lastHapticFeedbackPerformed())
        // An unknown haptic kind answers false; haptics then reports confirm and reject as
        // available and lowRam as false.
        assertEquals(false, host.call("wasl/till_sound", "haptic", mapOf("kind" to "buzz")).value)
        assertEquals(
            mapOf("confirm" to true, "reject" to true, "lowRam" to false),
            host.call("wasl/till_sound", "haptics").value,
        )
    }

    @Test
    fun integrityReportsThePackageManagersRecord() {
        val host = Host()
        // With Robolectric's default record there are no signers, so signatures is an empty list
        // rather than null, and no installer is recorded.
        assertEquals(
            mapOf("debuggable" to false, "installer" to null, "signatures" to emptyList<String>()),
            host.call("wasl/integrity", "check").value,
        )

        val pm = shadowOf(host.app.packageManager)
        pm.setInstallSourceInfo("iq.wasl.app", "com.android.vending", "com.android.vending")
        val info = pm.getInternalMutablePackageInfo("iq.wasl.app")
        // Signers are set through signingInfo, so the check must read apkContentsSigners, and the
        // installer must come from the install source set above.
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("616263"))) }
        info.applicationInfo!!.flags = info.applicationInfo!!.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertEquals(
            mapOf(
                "debuggable" to true,
                "installer" to "com.android.vending",
                // SHA-256 of "abc".
                "signatures" to listOf("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"),
            ),
            host.call("wasl/integrity", "check").value,
        )
    }
}
