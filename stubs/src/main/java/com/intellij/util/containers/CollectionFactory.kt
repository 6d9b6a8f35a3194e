// Stand-in for the IDE platform's CollectionFactory.
package com.intellij.util.containers

import java.util.TreeMap

object CollectionFactory {
  @JvmStatic
  fun <V> createCaseInsensitiveStringMap(source: Map<String, V>): MutableMap<String, V> =
    TreeMap<String, V>(String.CASE_INSENSITIVE_ORDER).apply { putAll(source) }
}
