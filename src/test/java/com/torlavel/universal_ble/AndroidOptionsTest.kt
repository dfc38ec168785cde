/*
 * Checks the message classes' list encoding and deep comparison. An AndroidOptions and an
 * AndroidConnectionOptions are written with toList and read back with fromList, and each copy must
 * compare and hash equal to the original. Changing one element of the callbackType list, or
 * shortening it, must make the options unequal. UniversalBlePigeonUtils is also driven directly on
 * nested maps and lists, and each scan enum's ofRaw is checked to answer null for a number it has
 * no entry for.
 */
package com.torlavel.universal_ble

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AndroidOptionsTest {
  private val options = AndroidOptions(
    requestLocationPermission = true,
    scanMode = AndroidScanMode.LOW_LATENCY,
    reportDelayMillis = 250L,
    callbackType = listOf(AndroidScanCallbackType.FIRST_MATCH, AndroidScanCallbackType.MATCH_LOST),
    matchMode = AndroidScanMatchMode.STICKY,
    numOfMatches = AndroidScanNumOfMatches.FEW_ADVERTISEMENT,
    legacy = false,
  )

  @Test
  fun optionsSurviveTheListRoundTripAndCompareDeeply() {
    val back = AndroidOptions.fromList(options.toList())
    assertEquals(options, back)
    assertEquals(options.hashCode(), back.hashCode())
    assertEquals(AndroidScanNumOfMatches.FEW_ADVERTISEMENT, back.numOfMatches)
    // Here the list keeps its length but changes the second element; in the next line it is one
    // element shorter. Both must count as different options.
    assertNotEquals(options, options.copy(callbackType = listOf(AndroidScanCallbackType.FIRST_MATCH, AndroidScanCallbackType.ALL_MATCHES)))
    assertNotEquals(options, options.copy(callbackType = listOf(AndroidScanCallbackType.FIRST_MATCH)))

    val connection = AndroidConnectionOptions(closeGattOnDetach = true)
    assertEquals(connection, AndroidConnectionOptions.fromList(connection.toList()))
    assertNotEquals(connection, AndroidConnectionOptions(closeGattOnDetach = false))
  }

  @Test
  fun deepEqualityReachesIntoNestedListsAndMaps() {
    val a = mapOf("x" to listOf(1, mapOf("y" to listOf(2L))))
    val b = mapOf("x" to listOf(1, mapOf("y" to listOf(2L))))
    assertEquals(true, UniversalBlePigeonUtils.deepEquals(a, b))
    assertEquals(UniversalBlePigeonUtils.deepHash(a), UniversalBlePigeonUtils.deepHash(b))
    assertEquals(false, UniversalBlePigeonUtils.deepEquals(a, mapOf("x" to listOf(1, mapOf("y" to listOf(3L))))))
    // Both maps have size one and a null value, so deepEquals can only fail on containsKey,
    // because "x" is not a key of the other map.
    assertEquals(false, UniversalBlePigeonUtils.deepEquals(mapOf("x" to null), mapOf("z" to null)))
    assertEquals(0, UniversalBlePigeonUtils.deepHash(null))
  }

  @Test
  fun unknownRawNumbersDecodeToNull() {
    assertNull(AndroidScanMode.ofRaw(4))
    assertNull(AndroidScanMatchMode.ofRaw(2))
    assertNull(AndroidScanCallbackType.ofRaw(-1))
    // The raw values run from 0 to 2, so 3 has no entry and ofRaw gives null instead of throwing.
    assertNull(AndroidScanNumOfMatches.ofRaw(3))
    assertEquals(AndroidScanNumOfMatches.MAX_ADVERTISEMENT, AndroidScanNumOfMatches.ofRaw(2))
  }
}
