package iq.wasl.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.FileNotFoundException

/// Backup endpoint (`wasl/backup`): `save` writes bytes to a document the user picks, `open` reads one back.
/// The system's pickers answer through the activity's onActivityResult, which hands them here; one picker
/// is open at a time.
class BackupChannel(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {

    companion object {
        const val NAME = "wasl/backup"
        private const val SAVE = 0x5741
        private const val OPEN = 0x5742
    }

    private val channel = MethodChannel(messenger, NAME)

    /** The call waiting on the open picker; null while none is open. */
    private var pending: MethodChannel.Result? = null

    /** What a save picker's document gets. */
    private var pendingBytes: ByteArray? = null

    init {
        channel.setMethodCallHandler(this)
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "save" -> {
                val name = call.argument<String>("name")
                val bytes = call.argument<ByteArray>("bytes")
                if (name == null || bytes == null) {
                    result.error("save", "missing name or bytes", null)
                } else {
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/octet-stream")
                        .putExtra(Intent.EXTRA_TITLE, name)
                    pick(intent, SAVE, bytes, result)
                }
            }

            "open" -> {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                pick(intent, OPEN, null, result)
            }

            else -> result.notImplemented()
        }
    }

    @Suppress("DEPRECATION")
    private fun pick(intent: Intent, requestCode: Int, bytes: ByteArray?, result: MethodChannel.Result) {
        if (pending != null) return result.error("busy", null, null)
        pending = result
        pendingBytes = bytes
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (_: ActivityNotFoundException) {
            pending = null
            pendingBytes = null
            result.error("unavailable", null, null)
        }
    }

    /// True for this channel's own request codes, whose waiting call is answered here; false for any other.
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != SAVE && requestCode != OPEN) return false
        val result = pending ?: return true
        val bytes = pendingBytes
        pending = null
        pendingBytes = null
        val uri = data?.data
        // A cancelled save answers false, a cancelled open null.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            result.success(if (requestCode == SAVE) false else null)
            return true
        }
        val resolver = activity.contentResolver
        try {
            if (requestCode == SAVE) {
                (resolver.openOutputStream(uri, "wt") ?: throw FileNotFoundException(uri.toString()))
                    .use { it.write(bytes!!) }
                result.success(true)
            } else {
                val read = (resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString()))
                    .use { it.readBytes() }
                result.success(read)
            }
        } catch (e: Exception) {
            result.error("io", e.javaClass.simpleName, null)
        }
        return true
    }
}
