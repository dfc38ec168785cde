/*
 * Carries one optional connection flag across the Pigeon message channel as a one-element list,
 * with the value at index 0. Equality and hashing compare that field through the shared deep
 * helpers, and a null flag means no value was sent.
 */
package com.torlavel.universal_ble

/** Generated class from Pigeon that represents data sent in messages. */
data class AndroidConnectionOptions (
  val closeGattOnDetach: Boolean? = null
) {
  companion object {
    @Suppress("UNCHECKED_CAST")
    fun fromList(pigeonVar_list: List<Any?>): AndroidConnectionOptions {
      val closeGattOnDetach = pigeonVar_list[0] as Boolean?
      return AndroidConnectionOptions(closeGattOnDetach)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      closeGattOnDetach,
    )
  }
  override fun equals(other: Any?): Boolean {
    // Requiring the exact runtime class means a subclass instance never compares equal.
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as AndroidConnectionOptions
    return UniversalBlePigeonUtils.deepEquals(this.closeGattOnDetach, that.closeGattOnDetach)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + UniversalBlePigeonUtils.deepHash(this.closeGattOnDetach)
    return result
  }
}
