/*
 * Holds optional Android BLE scan settings sent over the Pigeon channel as a seven-element list in
 * a fixed order. fromList reads that list by index and casts each slot, and toList writes the same
 * order back, so both must change together when a field is added or moved. Any field may be null,
 * meaning no value was sent.
 */
package com.torlavel.universal_ble

data class AndroidOptions (
  val requestLocationPermission: Boolean? = null,
  val scanMode: AndroidScanMode? = null,
  val reportDelayMillis: Long? = null,
  val callbackType: List<AndroidScanCallbackType>? = null,
  val matchMode: AndroidScanMatchMode? = null,
  val numOfMatches: AndroidScanNumOfMatches? = null,
  val legacy: Boolean? = null

) {
  companion object {
    @Suppress("UNCHECKED_CAST")
    fun fromList(pigeonVar_list: List<Any?>): AndroidOptions {
      // A slot holding another type fails the cast with ClassCastException, and a list shorter
      // than seven elements throws IndexOutOfBoundsException. The cast to
      // List<AndroidScanCallbackType> is unchecked, so its element types are not verified here.
      val requestLocationPermission = pigeonVar_list[0] as Boolean?
      val scanMode = pigeonVar_list[1] as AndroidScanMode?
      val reportDelayMillis = pigeonVar_list[2] as Long?
      val callbackType = pigeonVar_list[3] as List<AndroidScanCallbackType>?
      val matchMode = pigeonVar_list[4] as AndroidScanMatchMode?
      val numOfMatches = pigeonVar_list[5] as AndroidScanNumOfMatches?
      val legacy = pigeonVar_list[6] as Boolean?

      return AndroidOptions(requestLocationPermission, scanMode, reportDelayMillis, callbackType, matchMode, numOfMatches, legacy)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      requestLocationPermission,
      scanMode,
      reportDelayMillis,
      callbackType,
      matchMode,
      numOfMatches,
      legacy,

    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as AndroidOptions
    // All seven fields must match through deepEquals, and evaluation stops at the first mismatch.
    return UniversalBlePigeonUtils.deepEquals(this.requestLocationPermission, that.requestLocationPermission) &&
      UniversalBlePigeonUtils.deepEquals(this.scanMode, that.scanMode) &&
      UniversalBlePigeonUtils.deepEquals(this.reportDelayMillis, that.reportDelayMillis) &&
      UniversalBlePigeonUtils.deepEquals(this.callbackType, that.callbackType) &&
      UniversalBlePigeonUtils.deepEquals(this.matchMode, that.matchMode) &&
      UniversalBlePigeonUtils.deepEquals(this.numOfMatches, that.numOfMatches) &&
      UniversalBlePigeonUtils.deepEquals(this.legacy, that.legacy)
  }

  override fun hashCode(): Int {
    // The hash is seeded with the class hash and folded with factor 31 over the same seven fields
    // that equals checks, so equal instances hash alike.
    var result = javaClass.hashCode()
    result = 31 * result + UniversalBlePigeonUtils.deepHash(this.requestLocationPermission)
    result = 31 * result + UniversalBlePigeonUtils.deepHash(this.scanMode)
    result = 31 * result + UniversalBlePigeonUtils.deepHash(this.reportDelayMillis)
    result = 31 * result + UniversalBlePigeonUtils.deepHash(this.callbackType)
    result = 31 * result + UniversalBlePigeonUtils.deepHash(this.matchMode)
    result = 31 * result + UniversalBlePigeonUtils.deepHash(this.numOfMatches)
    result = 31 * result + UniversalBlePigeonUtils.deepHash(this.legacy)
    return result
  }
}
