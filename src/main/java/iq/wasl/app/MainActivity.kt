/*
 * Hosts the Flutter UI and bridges it to Android. configureFlutterEngine builds two inline method
 * channels and four channel objects, and attaches the push handler. Lock detection feeds one
 * companion flag that markLocked sets, from the screen-off receiver or from onStop, and that only
 * Dart's consumeLocked call clears. Every incoming intent passes through keepOnlyLinks before
 * super or the push handler receives it. onDestroy reverses each registration and leaves every
 * field null, so a later configuration starts from nothing.
 */
package iq.wasl.app

import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/// Wasl's host activity. It wires the platform method channels (device lock,
/// system helpers, printer, backup, till sound, integrity, push) and reports
/// device locks to Dart.
///
/// * Before Android 13 the window is `FLAG_SECURE` while paused; from
///   Android 13 the recents screenshot is turned off instead.
/// * A screen-off broadcast, or a locked device at onStop, marks a lock that
///   Dart reads through `consumeLocked` and is also told about via `locked`.
class MainActivity : FlutterFragmentActivity() {
  companion object {
    private const val CHANNEL = "wasl/device_lock"
    private const val SYSTEM_CHANNEL = "wasl/system"

    /// Set on every lock; cleared when Dart consumes it.
    @Volatile
    private var lockedSinceAsked = false
  }

  /**
   * markLocked pushes "locked" through this channel and silently skips the call while it is null,
   * before configuration or after onDestroy.
   */
  private var channel: MethodChannel? = null
  private var system: MethodChannel? = null
  private var backup: BackupChannel? = null
  private var printer: PrinterChannel? = null
  private var tillSound: TillSoundChannel? = null
  private var integrity: IntegrityChannel? = null

  /**
   * Guards unregisterReceiver in onDestroy, which throws for a receiver that was never registered.
   */
  private var receiverRegistered = false
  private val screenOff = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // The action is checked again here, so any other broadcast reaching the receiver is ignored.
      if (intent.action == Intent.ACTION_SCREEN_OFF) markLocked()
    }
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)

    channel = MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      CHANNEL
    ).also { ch ->
      ch.setMethodCallHandler { call, result ->
        when (call.method) {
          "consumeLocked" -> {
            // The flag is read and then cleared, so several locks between two asks collapse into
            // one answer: two screen-offs followed by consumeLocked give true, and a second
            // consumeLocked then gives false.
            val hit = lockedSinceAsked
            lockedSinceAsked = false
            result.success(hit)
          }
          "keepAwake" -> {
            // A missing "on" argument compares unequal to true, so the keep-screen-on flag is
            // cleared.
            setKeepAwake(call.argument<Boolean>("on") == true)
            result.success(null)
          }
          else -> result.notImplemented()
        }
      }
    }

    // System helpers for the Dart side: sending the task to the back, the
    // clipboard's copy time, and opening settings, WhatsApp or the default
    // messaging app. Each answers whether it succeeded.
    system = MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      SYSTEM_CHANNEL
    ).also { ch ->
      ch.setMethodCallHandler { call, result ->
        when (call.method) {
          "moveTaskToBack" -> result.success(moveTaskToBack(true))
          "clipTimestamp" -> result.success(clipTimestamp())
          "openSettings" ->
            result.success(openSettings(call.argument<String>("kind")))
          "openWhatsApp" -> result.success(openWhatsApp())
          "openMessages" -> result.success(openMessages())
          else -> result.notImplemented()
        }
      }
    }

    // If the engine is configured again, the earlier instance is disposed before it is replaced
    // rather than left registered; the same pattern repeats for each channel object below.
    printer?.dispose()
    // The printer and integrity channels get applicationContext and so hold no activity reference;
    // backup gets the activity itself, because its pickers answer through onActivityResult.
    printer = PrinterChannel(applicationContext, flutterEngine.dartExecutor.binaryMessenger)

    backup?.dispose()
    backup = BackupChannel(this, flutterEngine.dartExecutor.binaryMessenger)

    // The till sound channel gets the window's decor view on demand.
    tillSound?.dispose()
    // The lambda reads window at each call, so the view is looked up when it is needed and may be
    // null.
    tillSound = TillSoundChannel(flutterEngine.dartExecutor.binaryMessenger) { window?.decorView }

    integrity?.dispose()
    integrity = IntegrityChannel(applicationContext, flutterEngine.dartExecutor.binaryMessenger)

    // Paired with WaslPush.detach in onDestroy.
    WaslPush.attach(applicationContext, flutterEngine.dartExecutor.binaryMessenger)
  }

  @Deprecated("The pickers of BackupChannel answer here.")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // A request that BackupChannel recognises ends here; any other request goes on to super, so
    // the results still reach the rest of the Flutter side.
    if (backup?.onActivityResult(requestCode, resultCode, data) == true) return
    @Suppress("DEPRECATION")
    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Strip the "route" extra and any non-link data before any handling
    // path can see them.
    keepOnlyLinks(intent)
    super.onCreate(savedInstanceState)
    val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
    // The three-argument registerReceiver with RECEIVER_NOT_EXPORTED exists only from API 33, so
    // older versions use the two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(screenOff, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      registerReceiver(screenOff, filter)
    }
    receiverRegistered = true

    // Keep the app's content out of the recent-apps preview.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      setRecentsScreenshotEnabled(false)
    }
    // Only a fresh start hands its intent to the push handler; a recreated
    // activity does not.
    if (savedInstanceState == null) WaslPush.onIntent(applicationContext, intent)
  }

  /**
   * Unlike onCreate, every delivered intent reaches the push handler, with no check on saved
   * state.
   */
  override fun onNewIntent(intent: Intent) {
    // The same strip as in onCreate, for intents delivered to the running
    // activity.
    keepOnlyLinks(intent)
    super.onNewIntent(intent)
    WaslPush.onIntent(applicationContext, intent)
  }

  private fun keepOnlyLinks(intent: Intent?) {
    if (intent == null) return
    // The "route" extra is always dropped; the data survives only for the
    // wasl and https schemes.
    intent.removeExtra("route")
    val scheme = intent.data?.scheme?.lowercase()
    if (scheme != "wasl" && scheme != "https") {
      intent.data = null
    }
  }

  override fun onResume() {
    super.onResume()
    // The push handler sees foreground as true exactly from onResume to onPause.
    WaslPush.foreground = true
    // Before Android 13 the window is secure only while paused.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      // Adding the flag in onPause and clearing it here means the window is secure only while it
      // is not in front, which covers the recents snapshot without blocking captures of the live
      // screen.
      window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
  }

  override fun onPause() {
    WaslPush.foreground = false
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
    super.onPause()
  }

  override fun onStop() {
    super.onStop()
    // A Dart zone that wants the screen on must ask again after a stop.
    setKeepAwake(false)
    // A locked device at stop counts as a lock even without the broadcast.
    if (screenIsLocked()) markLocked()
  }

  // Opens WhatsApp, falling back to WhatsApp Business. Returns whether
  // either opened.
  private fun openWhatsApp(): Boolean {
    for (pkg in listOf("com.whatsapp", "com.whatsapp.w4b")) {
      // A package with no launch intent is skipped, so WhatsApp Business is tried only when
      // WhatsApp itself is missing or fails to start.
      val intent = packageManager.getLaunchIntentForPackage(pkg) ?: continue
      try {
        startActivity(intent)
        return true
      } catch (_: ActivityNotFoundException) {
        continue
      }
    }
    return false
  }

  // Opens the default messaging app through its CATEGORY_APP_MESSAGING
  // main activity. Returns whether it opened.
  private fun openMessages(): Boolean {
    // The messaging category sits on a selector intent, so the system picks the app that handles
    // that category; NEW_TASK starts it in its own task.
    val intent = Intent
      .makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
      startActivity(intent)
      true
    } catch (_: ActivityNotFoundException) {
      false
    }
  }

  // The time of the clipboard's primary clip, or null when there is none,
  // it is not positive, or access is denied.
  private fun clipTimestamp(): Long? {
    val clipboard =
      getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
    return try {
      clipboard.primaryClipDescription?.timestamp?.takeIf { it > 0L }
    } catch (_: SecurityException) {
      null
    }
  }

  // "bluetooth" opens the Bluetooth settings; any other kind opens Wasl's
  // own app details page. Returns whether a settings screen opened.
  private fun openSettings(kind: String?): Boolean {
    // A null kind also falls into the else branch, so a call without the argument opens the app
    // details page.
    val intent = when (kind) {
      "bluetooth" -> Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
      else -> Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", packageName, null)
      )
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
      startActivity(intent)
      true
    } catch (_: ActivityNotFoundException) {
      false
    }
  }

  private fun screenIsLocked(): Boolean {
    val pm = getSystemService(POWER_SERVICE) as? PowerManager
    val km = getSystemService(KEYGUARD_SERVICE) as? KeyguardManager
    // An off screen and a showing keyguard each count as locked on their own, so a screen that is
    // on with the lock screen showing still gives true; a missing service makes its own check
    // false.
    return (pm != null && !pm.isInteractive) || (km != null && km.isKeyguardLocked)
  }

  private fun markLocked() {
    lockedSinceAsked = true
    // Both signals are sent: the flag is for a Dart side that asks later, and the "locked" call is
    // for one listening now; no result callback is passed.
    channel?.invokeMethod("locked", null)
  }

  private fun setKeepAwake(on: Boolean) {
    // With no window there is nothing to change, and the request is dropped.
    val w = window ?: return
    if (on) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  override fun onDestroy() {
    // Unregister the receiver, drop every channel handler and reference,
    // then detach the push handler; super last.
    if (receiverRegistered) {
      // Unregistering comes first, so no screen-off broadcast can arrive while the channels below
      // are being cleared.
      unregisterReceiver(screenOff)
      receiverRegistered = false
    }
    channel?.setMethodCallHandler(null)
    channel = null
    system?.setMethodCallHandler(null)
    system = null
    printer?.dispose()
    printer = null
    backup?.dispose()
    backup = null
    tillSound?.dispose()
    tillSound = null
    integrity?.dispose()
    integrity = null
    WaslPush.detach()
    super.onDestroy()
  }
}
