/*
 * Exercises PrinterChannel through Host with a paired imaging-class device whose socket output is
 * captured in host.printed, and unit-tests the companion's skipReason rule. The first test walks
 * the checks in order: permission, then adapter state, then the listing, a full write, a write
 * that probes for paper, and bad arguments. The second test traces skipReason across the stale
 * boundary and the cases where an older write is superseded.
 */
package iq.wasl.app

import android.Manifest
import iq.wasl.app.PrinterChannel.Companion.STALE_AFTER_MS
import iq.wasl.app.PrinterChannel.Companion.skipReason
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Bluetooth printer channel, through the running app and a paired printer, and its queue rule. */
@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    private val id = "00:11:22:33:44:55"

    @Test
    fun printerListsPairedDevicesAndDeliversWrites() {
        val host = Host()
        assertEquals(
            mapOf("supported" to true, "granted" to false, "enabled" to false, "sdk" to 35),
            host.call(PrinterChannel.NAME, "state").value,
        )
        host.pair(id, "Till printer")
        // A paired device is refused as denied until BLUETOOTH_CONNECT is granted, and then as off
        // while the adapter is disabled.
        assertEquals("denied", host.call(PrinterChannel.NAME, "bonded").code)
        host.grant(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("off", host.call(PrinterChannel.NAME, "bonded").code)
        host.bluetooth(true)
        assertEquals(
            listOf(mapOf("id" to id, "name" to "Till printer", "type" to 0, "major" to 0x600)),
            host.call(PrinterChannel.NAME, "bonded").value,
        )

        // 5000 bytes of a repeating 0 to 255 pattern; the captured output must match them byte for
        // byte.
        val receipt = ByteArray(5000) { it.toByte() }
        val write = host.call(PrinterChannel.NAME, "write", mapOf("id" to id, "bytes" to receipt))
        assertEquals("answered with success", true, write.done && write.code == null)
        assertArrayEquals(receipt, host.printed.toByteArray())

        host.printed.reset()
        // Host answers the next 10 04 04 status request with both paper-end bits set, so the write
        // stops after the probe with the paper error and the receipt is never sent.
        host.paperOut = true
        val probed = host.call(PrinterChannel.NAME, "write", mapOf("id" to id, "bytes" to receipt, "probePaper" to true))
        assertEquals("paper", probed.code)
        assertArrayEquals("only the paper-status request went out", byteArrayOf(0x10, 0x04, 0x04), host.printed.toByteArray())

        assertEquals("write", host.call(PrinterChannel.NAME, "write", mapOf("bytes" to receipt)).code)
        assertEquals("write", host.call(PrinterChannel.NAME, "write", mapOf("id" to id)).code)
        // An id that is not a paired device gives unreachable rather than the argument error.
        assertEquals("unreachable", host.call(PrinterChannel.NAME, "write", mapOf("id" to "nope", "bytes" to receipt)).code)
    }

    @Test
    fun skipReasonSupersedesOnlyOlderAutoWrites() {
        // Exactly STALE_AFTER_MS after the first time is not yet stale; one millisecond more is.
        assertNull(skipReason(1000, 1000 + STALE_AFTER_MS, 0, 0, false))
        assertEquals("stale", skipReason(1000, 1001 + STALE_AFTER_MS, 0, 0, false))
        assertEquals("superseded", skipReason(1000, 1001 + STALE_AFTER_MS, 3, 5, false))
        // With the last flag true, a third argument below the fourth is superseded without any
        // staleness; an equal third argument or a zero one is not.
        assertEquals("superseded", skipReason(1000, 1000, 3, 5, true))
        assertNull("a newer one behind, but neither stale nor failed", skipReason(1000, 1000, 3, 5, false))
        assertNull("the newest auto write", skipReason(1000, 1000, 5, 5, true))
        assertNull("a non-auto write", skipReason(1000, 1000, 0, 5, true))
        assertEquals("stale", skipReason(1000, 1001 + STALE_AFTER_MS, 0, 5, true))
    }
}
