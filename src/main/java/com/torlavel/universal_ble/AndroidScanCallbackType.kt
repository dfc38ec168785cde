package com.torlavel.universal_ble

/**
 * Determines how the BLE scanner reports results.
 *
 * Android BLE Usage Example:
 *   val options = AndroidOptions(
 *     callbackType = listOf(AndroidScanCallbackType.FIRST_MATCH),
 *   )
 *
 * - AndroidScanCallbackType.ALL_MATCHES
 * - AndroidScanCallbackType.FIRST_MATCH
 * - AndroidScanCallbackType.MATCH_LOST
 * - AndroidScanCallbackType.ALL_MATCHES_AUTO_BATCH
 **/
enum class AndroidScanCallbackType(val raw: Int) {
    /**
     * ofRaw decodes by these numbers, so renumbering changes which constant a given integer
     * becomes.
     */
    ALL_MATCHES(0),
    FIRST_MATCH(1),
    MATCH_LOST(2),
    ALL_MATCHES_AUTO_BATCH(3);

    companion object {
        fun ofRaw(raw: Int): AndroidScanCallbackType? {
            // An unknown integer yields null rather than throwing.
            return values().firstOrNull { it.raw == raw }
        }
    }
}
