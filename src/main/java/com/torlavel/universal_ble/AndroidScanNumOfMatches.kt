package com.torlavel.universal_ble

/**
 * Determines how many advertisements the BLE scanner needs to see before it reports a match.
 *
 * Android BLE Usage Example:
 *   val options = AndroidOptions(
 *     numOfMatches = AndroidScanNumOfMatches.FEW_ADVERTISEMENT,
 *   )
 *
 * - AndroidScanNumOfMatches.ONE_ADVERTISEMENT
 * - AndroidScanNumOfMatches.FEW_ADVERTISEMENT
 * - AndroidScanNumOfMatches.MAX_ADVERTISEMENT
 **/
enum class AndroidScanNumOfMatches(val raw: Int) {
    ONE_ADVERTISEMENT(0),
    FEW_ADVERTISEMENT(1),
    MAX_ADVERTISEMENT(2);

    companion object {
        fun ofRaw(raw: Int): AndroidScanNumOfMatches? {
            // An unknown integer yields null rather than throwing.
            return values().firstOrNull { it.raw == raw }
        }
    }
}
