package com.torlavel.universal_ble

/**
 * Determines how aggressively the BLE scanner matches devices.
 *
 * Android BLE Usage Example:
 *   val options = AndroidOptions(
 *     matchMode = AndroidScanMatchMode.AGGRESSIVE,
 *   )
 *
 * - AndroidScanMatchMode.AGGRESSIVE
 * - AndroidScanMatchMode.STICKY
 *
**/
enum class AndroidScanMatchMode(val raw: Int) {
    /**
     * Only 0 and 1 decode. ofRaw matches on raw, not on declaration order.
     */
    AGGRESSIVE(0),
    STICKY(1);

    companion object {
        fun ofRaw(raw: Int): AndroidScanMatchMode? {
            // Any other integer returns null.
            return values().firstOrNull { it.raw == raw }
        }
    }
}
