package iq.wasl.app

import android.app.ActivityManager
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.View
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/// Till feedback channel (`wasl/till_sound`): plays short tones and haptics. Each call answers whether the
/// tone or haptic was started, and `haptics` reports which haptic kinds the device supports.
class TillSoundChannel(
    messenger: BinaryMessenger,
    private val view: () -> View?,
) {
    private companion object {
        // Gap between the two pulses of the pre-R reject haptic.
        const val REJECT_GAP_MS = 100L
        /**
         * ToneGenerator volume on its 0 to 100 scale.
         */
        const val VOLUME = 70
    }

    private val channel = MethodChannel(messenger, "wasl/till_sound")
    private val main = Handler(Looper.getMainLooper())
    private var tones: ToneGenerator? = null

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "play" -> result.success(play(call.argument("cue")))
                "haptic" -> result.success(haptic(call.argument("kind")))
                "haptics" -> result.success(
                    mapOf(
                        // The CONFIRM constant exists from API 30 on.
                        "confirm" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R),
                        // Below API 30 reject falls back to a double long press.
                        "reject" to true,
                        "lowRam" to isLowRam(),
                    ),
                )
                else -> result.notImplemented()
            }
        }
    }

    private fun isLowRam(): Boolean =
        (view()?.context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice
            ?: false

    private fun play(cue: String?): Boolean = try {
        // Built on first use and reused. A constructor failure lands in the catch and answers
        // false.
        val t = tones ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, VOLUME).also { tones = it }
        // startTone() reports whether the tone started; an unknown or null cue plays nothing and
        // answers false.
        when (cue) {
            "sale" -> t.startTone(ToneGenerator.TONE_PROP_ACK, 200)
            "added" -> t.startTone(ToneGenerator.TONE_PROP_BEEP, 70)
            "merged" -> t.startTone(ToneGenerator.TONE_PROP_BEEP2, 140)
            "rejected" -> t.startTone(ToneGenerator.TONE_PROP_NACK, 220)
            else -> false
        }
    } catch (_: RuntimeException) {
        // The tone generator failed: release it so the next call builds a fresh one.
        tones?.release()
        tones = null
        false
    }

    private fun haptic(kind: String?): Boolean {
        // No view attached: nothing is felt.
        val v = view() ?: return false
        return when (kind) {
            "confirm" -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                v.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
            "reject" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                v.performHapticFeedback(HapticFeedbackConstants.REJECT)
            } else {
                // Pre-R: two long-press pulses REJECT_GAP_MS apart.
                val first = v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                // view() is read again when the delayed pulse fires, since the view may be gone by
                // then. This pulse's result is not reported.
                main.postDelayed(
                    { view()?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) },
                    REJECT_GAP_MS,
                )
                // The answer reflects only the first pulse.
                first
            }
            else -> false
        }
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
        // Drops a pending second reject pulse.
        main.removeCallbacksAndMessages(null)
        tones?.release()
        tones = null
    }
}
