// Stand-in for the IDE platform's Java version: read from a version string such as the banner of `java -version`.
package com.intellij.util.lang

class JavaVersion private constructor(val feature: Int) {
  companion object {
    private val VERSION = Regex("""(1\.)?(\d+)[.\d_+-]*""")

    /** The Java version named first in [text] ("1.8.0_292" is 8, "17.0.2" is 17); IllegalArgumentException when none is. */
    @JvmStatic fun parse(text: String): JavaVersion {
      val match = VERSION.find(text) ?: throw IllegalArgumentException(text)
      return JavaVersion(match.groupValues[2].toInt())
    }
  }
}
