package com.intellij.docker.agent.progress

/** Sizes in engine progress and listings, in the engine's own decimal units. */
object DockerProgressDetailsFormat {
  private val UNITS = listOf("B", "kB", "MB", "GB", "TB", "PB")

  /** "0B", "532B", "4.86MB", "1.2GB": three significant digits at most. */
  @JvmStatic
  fun humanSizeBytes(bytes: Long): String {
    var value = bytes.toDouble()
    var unit = 0
    // Example: 4,860,000 is divided twice to 4.86, giving MB. PB is the last unit, so larger
    // values exceed 1000 PB.
    while (value >= 1000 && unit < UNITS.lastIndex) { value /= 1000; unit++ }
    // Below 1000 the exact byte count is printed. Zeros are trimmed only after a dot, so "1.20"
    // becomes "1.2" while "100" stays.
    val text = if (unit == 0) bytes.toString() else "%.3g".format(java.util.Locale.ROOT, value).let { if ('.' in it) it.trimEnd('0').trimEnd('.') else it }
    return text + UNITS[unit]
  }
}
