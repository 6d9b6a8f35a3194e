// Stand-in for the IDE platform's unique name generator.
package com.intellij.util.text

object UniqueNameGenerator {
  /** The name itself when free, else the name with the first free number appended ("name (2)", ...). */
  @JvmStatic
  fun generateUniqueName(defaultName: String, validator: (String) -> Boolean): String {
    if (validator(defaultName)) return defaultName
    var i = 2
    while (!validator("$defaultName ($i)")) i++
    return "$defaultName ($i)"
  }

  /** The name itself when not taken, else prefix + name + suffix, numbered until free. */
  @JvmStatic
  fun generateUniqueName(defaultName: String, prefix: String, suffix: String, existingNames: Collection<String>): String {
    if (defaultName !in existingNames) return defaultName
    var candidate = prefix + defaultName + suffix
    var i = 2
    while (candidate in existingNames) candidate = prefix + defaultName + i++ + suffix
    return candidate
  }
}
