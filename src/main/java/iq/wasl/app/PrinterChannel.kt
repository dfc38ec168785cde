package iq.wasl.app

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/// Bluetooth printer endpoint (`wasl/printer`). One single-thread worker serializes all printer I/O, and every
/// write connects within a CONNECT_BUDGET_MS deadline.
class PrinterChannel(
    private val context: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {

    companion object {
        const val NAME = "wasl/printer"
        private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val MAJOR_IMAGING = 0x600

        // Deadline for establishing the RFCOMM connection of one write.
        const val CONNECT_BUDGET_MS = 10_000L

        /// A dequeued write is skipped as "superseded" when it is an auto write with a newer auto write queued
        /// behind it and either the previous write failed or it waited longer than STALE_AFTER_MS; any other
        /// write that waited longer than STALE_AFTER_MS is "stale". Non-auto writes carry ticket 0 and are
        /// never superseded.
        const val STALE_AFTER_MS = CONNECT_BUDGET_MS + 10_000L

        /**
         * Example: queued at 1000, now 21001 gives a wait of 20001, over the 20000 limit. That is
         * "superseded" for auto ticket 3 when the latest is 5, and "stale" for a non-auto write. A
         * wait of exactly 20000 is not stale.
         */
        fun skipReason(
            queuedAtMs: Long,
            nowMs: Long,
            autoTicket: Long,
            latestAutoTicket: Long,
            previousFailed: Boolean,
        ): String? = when {
            // Superseded is tested first, so an old auto write with a newer one behind it reports
            // superseded, not stale.
            autoTicket != 0L && autoTicket != latestAutoTicket &&
                (previousFailed || nowMs - queuedAtMs > STALE_AFTER_MS) -> "superseded"
            nowMs - queuedAtMs > STALE_AFTER_MS -> "stale"
            else -> null
        }
    }

    private val channel = MethodChannel(messenger, NAME)
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    // Write ticketing (updated here, on the calling thread, so the worker sees the newest ticket at
    // dequeue time): every auto write takes a sequence number; older auto writes may then be skipped
    // (see [skipReason]).
    private val tickets = AtomicLong(0)
    /**
     * Stays 0 until the first auto write. Tickets start at 1, so a real ticket never equals the
     * non-auto 0.
     */
    private val latestAuto = AtomicLong(0)

    @Volatile
    private var lastFailed = false

    init {
        channel.setMethodCallHandler(this)
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
        // shutdown() still runs writes already queued; their results are posted to main after the
        // handler is gone.
        worker.shutdown()
    }

    /**
     * Looked up on every access; null when the service or adapter is absent.
     */
    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /// Below API 31 no runtime grant is needed; from 31 on BLUETOOTH_CONNECT must be granted.
    private fun granted(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "state" -> {
                val a = adapter
                result.success(
                    mapOf(
                        "supported" to (a != null),
                        "granted" to granted(),
                        "enabled" to (a != null && a.isEnabled),
                        "sdk" to Build.VERSION.SDK_INT,
                    ),
                )
            }

            "bonded" -> bonded(result)

            "write" -> {
                val id = call.argument<String>("id")
                val bytes = call.argument<ByteArray>("bytes")
                val probe = call.argument<Boolean>("probePaper") ?: false
                val auto = call.argument<Boolean>("auto") ?: false
                if (id == null || bytes == null) {
                    result.error("write", "missing id or bytes", null)
                } else {
                    // Monotonic clock, the same one write() reads at dequeue, so wall-clock
                    // changes cannot make a write stale.
                    val queuedAt = SystemClock.elapsedRealtime()
                    val ticket = tickets.incrementAndGet()
                    // Set before execute() so an older queued write already sees this ticket as
                    // the latest when it is dequeued.
                    if (auto) latestAuto.set(ticket)
                    worker.execute { write(id, bytes, probe, queuedAt, if (auto) ticket else 0L, result) }
                }
            }

            else -> result.notImplemented()
        }
    }

    /// Paired devices. A SecurityException from a revoked grant answers `denied` instead of throwing.
    @SuppressLint("MissingPermission") // granted() is checked first; the catch covers a revoked grant
    private fun bonded(result: MethodChannel.Result) {
        val a = adapter
        when {
            a == null -> result.error("unsupported", null, null)
            !granted() -> result.error("denied", null, null)
            !a.isEnabled -> result.error("off", null, null)
            else -> try {
                val list = (a.bondedDevices ?: emptySet()).map {
                    // A device without a reported name is listed with an empty name.
                    mapOf(
                        "id" to it.address,
                        "name" to (it.name ?: ""),
                        "type" to it.type,
                        "major" to (it.bluetoothClass?.majorDeviceClass ?: 0),
                    )
                }
                result.success(list)
            } catch (e: SecurityException) {
                result.error("denied", null, null)
            }
        }
    }

    /// Answers the error on the main thread; superseded does not mark the printer as failed.
    private fun writeFail(result: MethodChannel.Result, code: String, detail: String? = null) {
        // A skipped write says nothing about the printer, so it does not feed the superseded rule.
        if (code != "superseded") lastFailed = true
        main.post { result.error(code, detail, null) }
    }

    @SuppressLint("MissingPermission") // the adapter and grant are checked before any Bluetooth call
    private fun write(
        id: String,
        bytes: ByteArray,
        probePaper: Boolean,
        queuedAtMs: Long,
        autoTicket: Long,
        result: MethodChannel.Result,
    ) {
        // Checked before any Bluetooth work, so a skipped write costs no connect time.
        when (skipReason(queuedAtMs, SystemClock.elapsedRealtime(), autoTicket, latestAuto.get(), lastFailed)) {
            // A newer auto write is queued behind this one.
            "superseded" -> return writeFail(result, "superseded")
            // Waited too long in the queue.
            "stale" -> return writeFail(result, "unreachable", "stale")
            null -> Unit
        }
        // Rechecked on the worker because adapter state or the grant may have changed while
        // queued.
        val a = adapter
        when {
            a == null -> return writeFail(result, "unsupported")
            !granted() -> return writeFail(result, "denied")
            !a.isEnabled -> return writeFail(result, "off")
        }
        var socket: BluetoothSocket? = null
        try {
            // Best effort: a SecurityException here is ignored.
            try {
                // Discovery running during connect slows or breaks RFCOMM connects.
                a.cancelDiscovery()
            } catch (_: SecurityException) {
            }
            val device = try {
                a.getRemoteDevice(id)
            } catch (_: IllegalArgumentException) {
                return writeFail(result, "unreachable", "bad address") // malformed id is a platform verdict, never a crash
            }
            // One deadline covers all three connect attempts.
            val connected = connect(device, SystemClock.elapsedRealtime() + CONNECT_BUDGET_MS)
                ?: return writeFail(result, "unreachable")
            // Assigned only once connected; connect() closes the sockets of its own failed
            // attempts.
            socket = connected
            val out = connected.outputStream
            if (probePaper) {
                try {
                    // ESC/POS realtime paper-status request (DLE EOT 4). A status byte with both paper-end
                    // bits set answers `paper`; anything else (or silence) goes on to print.
                    out.write(byteArrayOf(0x10, 0x04, 0x04))
                    out.flush()
                    val input = connected.inputStream
                    // Waits up to 600 ms for a reply, polling every 20 ms.
                    val deadline = System.currentTimeMillis() + 600
                    while (System.currentTimeMillis() < deadline && input.available() == 0) Thread.sleep(20)
                    if (input.available() > 0) {
                        val status = input.read()
                        // read() gives -1 at end of stream, which is not a status byte. The paper
                        // answer returns before any data is sent.
                        if (status >= 0 && (status and 0x60) == 0x60) return writeFail(result, "paper")
                        while (input.available() > 0) input.read() // drain, keep stream clean
                    }
                } catch (_: IOException) {
                    // a failed probe does not fail the write
                }
            }
            // Sent in 2 KB chunks; an I/O failure mid-stream answers `write`.
            try {
                var i = 0
                while (i < bytes.size) {
                    // Example: 5000 bytes go out as 2048, 2048 and 904.
                    val n = minOf(2048, bytes.size - i)
                    out.write(bytes, i, n)
                    out.flush()
                    i += n
                }
            } catch (e: IOException) {
                return writeFail(result, "write", e.javaClass.simpleName)
            }
            // Give the printer time to take the data before close(), scaled by payload size and capped at 4 s.
            Thread.sleep(minOf(4000L, bytes.size / 15L + 300L))
            lastFailed = false // a successful write clears the failure mark
            main.post { result.success(null) }
        } catch (e: SecurityException) {
            writeFail(result, "denied")
        } catch (e: Exception) {
            writeFail(result, "write", e.javaClass.simpleName)
        } finally {
            // A close failure is ignored; the result was already answered.
            try {
                socket?.close()
            } catch (_: IOException) {
            }
        }
    }

    /// Tries a secure RFCOMM socket, an insecure one, then channel 1 by reflection, all within one deadline.
    /// A socket blocked in connect() ignores interrupts, so a watchdog posted to main closes it at the deadline
    /// and the blocked call fails. The watchdog is removed on every path so it never closes another attempt's
    /// socket.
    @SuppressLint("MissingPermission")
    private fun connect(device: BluetoothDevice, deadlineMs: Long): BluetoothSocket? {
        // Tried in this order; the first that connects wins.
        val attempts: List<() -> BluetoothSocket> = listOf(
            { device.createRfcommSocketToServiceRecord(SPP) },
            { device.createInsecureRfcommSocketToServiceRecord(SPP) },
            { device.javaClass.getMethod("createRfcommSocket", Int::class.java).invoke(device, 1) as BluetoothSocket },
        )
        for (attempt in attempts) {
            val left = deadlineMs - SystemClock.elapsedRealtime()
            // Budget spent: null, which write() answers as unreachable.
            if (left <= 0) return null
            var socket: BluetoothSocket? = null
            var watchdog: Runnable? = null
            try {
                val created = attempt()
                socket = created
                val guard = Runnable { try { created.close() } catch (_: IOException) {} }
                watchdog = guard
                // The delay is the remaining budget, so later attempts get less time.
                main.postDelayed(guard, left)
                created.connect()
                main.removeCallbacks(guard)
                // connect() may return after the watchdog closed the socket.
                if (!created.isConnected) throw IOException("closed at the connect deadline")
                return created
            } catch (e: Exception) {
                watchdog?.let(main::removeCallbacks)
                try {
                    socket?.close()
                } catch (_: IOException) {
                }
                // A revoked grant stops all attempts; write() answers it as denied.
                if (e is SecurityException) throw e
            }
        }
        return null
    }
}
