package com.torlavel.universal_ble

/** Deep comparison and hashing for the message classes' equals and hashCode. */
object UniversalBlePigeonUtils {
  /** Lists element by element and maps entry by entry, recursively; anything else with ==. */
  fun deepEquals(a: Any?, b: Any?): Boolean {
    if (a is List<*> && b is List<*>) {
      return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
    }
    if (a is Map<*, *> && b is Map<*, *>) {
      return a.size == b.size && a.all { (k, v) -> b.containsKey(k) && deepEquals(v, b[k]) }
    }
    return a == b
  }

  /** Deep-equal values hash alike; null hashes 0. */
  fun deepHash(value: Any?): Int = when (value) {
    null -> 0
    is List<*> -> value.fold(1) { h, e -> 31 * h + deepHash(e) }
    // Entries are summed, so the hash does not depend on the map's order.
    is Map<*, *> -> value.entries.sumOf { (k, v) -> deepHash(k) xor deepHash(v) }
    else -> value.hashCode()
  }
}
