package com.intellij.docker.agent.util

/** A dotted version such as "4.9.3" (a suffix like "-dev" is ignored); missing parts are 0. */
data class Version(val major: Int, val minor: Int, val patch: Int) : Comparable<Version> {
  override fun compareTo(other: Version): Int = compareValuesBy(this, other, Version::major, Version::minor, Version::patch)

  override fun toString(): String = "$major.$minor.$patch"

  companion object {
    private val regex = Regex("""^v?(\d+)(?:\.(\d+))?(?:\.(\d+))?""")

    @JvmStatic
    fun from(text: String): Version? {
      val match = regex.find(text.trim()) ?: return null
      val (major, minor, patch) = match.destructured
      return Version(major.toInt(), minor.toIntOrNull() ?: 0, patch.toIntOrNull() ?: 0)
    }
  }
}
