package iq.wasl.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest

/// Integrity endpoint (`wasl/integrity`): `check` reports, from the platform's record of this app, whether it is
/// debuggable, which package installed it and the SHA-256 digests of its signing certificates.
class IntegrityChannel(
    private val context: Context,
    messenger: BinaryMessenger,
) {
    private val channel = MethodChannel(messenger, "wasl/integrity")

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "check" -> result.success(check())
                else -> result.notImplemented()
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun check(): Map<String, Any?> {
        val pm = context.packageManager
        val name = context.packageName
        // The signing certificates exist from API 28; older versions only have signatures.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val info = pm.getPackageInfo(name, flags)
        val signers: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            info.signatures
        }
        val appFlags = info.applicationInfo?.flags ?: 0
        return mapOf(
            "debuggable" to (appFlags and ApplicationInfo.FLAG_DEBUGGABLE != 0),
            "installer" to installer(pm, name),
            "signatures" to (signers ?: emptyArray()).map { sha256(it.toByteArray()) },
        )
    }

    /** The installing package, or null when none is recorded. */
    @Suppress("DEPRECATION")
    private fun installer(pm: PackageManager, name: String): String? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(name).installingPackageName
        } else {
            pm.getInstallerPackageName(name)
        }
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun dispose() {
        channel.setMethodCallHandler(null)
    }
}
