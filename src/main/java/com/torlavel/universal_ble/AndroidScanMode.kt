package com.torlavel.universal_ble

/**
 * Determines the scan mode of the BLE scanner.
 *
 * Android BLE Usage Example:
 *   val options = AndroidOptions(
 *     scanMode = AndroidScanMode.BALANCED,
 *   )
 *
 * - AndroidScanMode.LOW_LATENCY
 * - AndroidScanMode.BALANCED
 * - AndroidScanMode.LOW_POWER
 * - AndroidScanMode.OPPORTUNISTIC
 **/
enum class AndroidScanMode(val raw: Int) {
    /**
     * BALANCED is 0, unlike the order in the doc comment. ofRaw matches on these numbers, not on
     * declaration order.
     */
    BALANCED(0),
    LOW_LATENCY(1),
    LOW_POWER(2),
    OPPORTUNISTIC(3);

    companion object {
        fun ofRaw(raw: Int): AndroidScanMode? {
            // Integers outside 0 to 3 return null.
            return values().firstOrNull { it.raw == raw }
        }
    }
}
