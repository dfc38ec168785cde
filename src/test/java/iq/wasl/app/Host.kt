package iq.wasl.app

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PipedOutputStream
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * The host's part around the app under Robolectric, for the start and the tests: what Android, the device,
 * FCM and the Dart side do. The app itself (WaslApplication, MainActivity, its channels, WaslPushService,
 * WaslPollWorker) is the real one.
 */
class Host(launch: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
    val app = RuntimeEnvironment.getApplication() as WaslApplication

    init {
        // The device's job scheduler, where the manifest's startup provider would initialise WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java, launch.setClass(app, MainActivity::class.java))
        .create()
    val activity: MainActivity get() = controller.get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** Each call the app made to Dart, as "CHANNEL METHOD ARGS". */
    val heard = mutableListOf<String>()
    var onDart: (String) -> Unit = {}

    /** All that the paired printer received, and a hook told of each write to it. */
    val printed = ByteArrayOutputStream()
    var onPrinter: (Int) -> Unit = {}

    /** The printer answers its next paper-status request with both paper-end bits set. */
    @Volatile
    var paperOut = false
    private val paired = mutableSetOf<BluetoothDevice>()

    init {
        messenger.dart = { channel, call ->
            val line = "$channel ${call.method} ${show(call.arguments)}"
            heard += line
            onDart(line)
        }
        controller.start().resume()
        idle()
    }

    /** An answer to a Dart call; [then] hears it when it comes. */
    class Reply(private val then: (Reply) -> Unit = {}) : MethodChannel.Result {
        @Volatile
        var done = false
        var value: Any? = null
        var code: String? = null
        var message: String? = null
        var notImplemented = false

        override fun success(result: Any?) = answered { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            answered { code = errorCode; message = errorMessage }
        override fun notImplemented() = answered { notImplemented = true }

        private fun answered(set: () -> Unit) {
            set()
            done = true
            then(this)
        }

        override fun toString() = when {
            code != null -> "error $code $message"
            notImplemented -> "not implemented"
            else -> show(value)
        }
    }

    /**
     * The Dart side calls [method] on [channel]. Waits for the answer while idling the main looper, but not
     * for a call that the picker it opened holds, nor longer than 20 s.
     */
    fun call(channel: String, method: String, args: Any? = null, then: (Reply) -> Unit = {}): Reply {
        if (channel == PrinterChannel.NAME) freshSocket()
        val reply = Reply(then)
        val openBefore = picker()
        messenger.call(channel, method, args, reply)
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            if (reply.done || picker() !== openBefore || System.currentTimeMillis() > end) return reply
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    fun bluetooth(on: Boolean) = shadowOf(adapter).setEnabled(on)

    /** A paired printer: major class imaging. */
    fun pair(address: String, name: String) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        val parcel = Parcel.obtain()
        parcel.writeInt(0x600)
        parcel.setDataPosition(0)
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
        parcel.recycle()
        paired += device
        shadowOf(adapter).setBondedDevices(paired.toSet())
    }

    /** Robolectric hands out one RFCOMM socket for every connect: a new one is made for each printer call. */
    private fun freshSocket() {
        val device = paired.firstOrNull() ?: return
        if (app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return
        ShadowBluetoothDevice.reset()
        val socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        val feeder = shadowOf(socket).inputStreamFeeder
        shadowOf(socket).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

            override fun write(b: ByteArray, off: Int, len: Int) {
                printed.write(b, off, len)
                onPrinter(len)
                val status = len == 3 && b[off] == 0x10.toByte() && b[off + 1] == 0x04.toByte() && b[off + 2] == 0x04.toByte()
                if (status && paperOut) {
                    paperOut = false
                    feeder.write(0x60)
                    feeder.flush()
                }
            }
        })
    }

    fun screenOff() {
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
    }

    fun lock() = shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)

    fun clip(text: String) =
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", text))

    /** Delivers [intent] to the running activity and answers it as the activity left it. */
    fun newIntent(intent: Intent): Intent {
        controller.newIntent(intent)
        idle()
        return intent
    }

    private val pushService by lazy { Robolectric.buildService(WaslPushService::class.java).create().get() }

    /** FCM delivers a data message. */
    fun fcm(data: Map<String, String>) {
        pushService.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach(::putString) }))
        idle()
    }

    fun fcmToken(token: String) {
        pushService.onNewToken(token)
        idle()
    }

    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!

    /** The notifications shown, oldest first. */
    fun notifications() = notificationManager.activeNotifications.sortedBy { it.postTime }

    /** The user taps the newest notification: the system cancels it and its content intent reaches the activity. */
    fun tap(): Intent? {
        val shown = notifications().lastOrNull() ?: return null
        notificationManager.cancel(shown.tag, shown.id)
        return newIntent(Intent(shadowOf(shown.notification.contentIntent).savedIntent))
    }

    /** The open picker, if one is open; activities started without a request code are passed over. */
    fun picker(): ShadowActivity.IntentForResult? {
        val started = shadowOf(activity)
        while (started.peekNextStartedActivityForResult()?.let { it.requestCode < 0 } == true) {
            started.nextStartedActivityForResult
        }
        return started.peekNextStartedActivityForResult()
    }

    /** The open picker answers with [file], or is cancelled without one. */
    fun pick(file: File?) {
        val open = picker() ?: return
        shadowOf(activity).nextStartedActivityForResult
        val data = file?.let { Intent().setData(Uri.fromFile(it)) }
        shadowOf(activity).receiveResult(open.intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        idle()
    }

    /** The device runs every enqueued work, with its constraints and period met. */
    fun work() {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val works = WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        for (work in works) {
            if (work.periodicityInfo != null) driver.setPeriodDelayMet(work.id)
            driver.setAllConstraintsMet(work.id)
        }
        idle()
    }

    companion object {
        /** A value as the start prints it: a byte array as its list of numbers. */
        fun show(value: Any?): String = when (value) {
            is ByteArray -> value.map { it.toInt() and 0xff }.toString()
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
            is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
            else -> value.toString()
        }
    }
}
