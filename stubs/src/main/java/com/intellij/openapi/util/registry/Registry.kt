// Stand-in for the IDE platform's registry: keys and defaults come from plugin.xml `registryKey` extensions; a value
// can be overridden with -D<key>=<value> or set at run time.
package com.intellij.openapi.util.registry

import com.intellij.openapi.extensions.ExtensionPointName
import java.util.concurrent.ConcurrentHashMap

class RegistryValue internal constructor(val key: String) {
  fun asString(): String = Registry.values[key] ?: System.getProperty(key) ?: Registry.defaultOf(key)
    ?: throw java.util.MissingResourceException("Registry key $key is not defined", "Registry", key)
  fun asBoolean(): Boolean = asString().toBoolean()
  fun asInteger(): Int = asString().trim().toInt()
  fun setValue(value: String) { Registry.values[key] = value }
  fun setValue(value: Boolean) = setValue(value.toString())
  fun setValue(value: Int) = setValue(value.toString())
  override fun toString(): String = "$key=${asString()}"
}

object Registry {
  internal val values = ConcurrentHashMap<String, String>()

  internal fun defaultOf(key: String): String? =
    ExtensionPointName.area().getElements("com.intellij.registryKey").firstOrNull { it["key"] == key }?.get("defaultValue")
      ?: hostDefaults[key]

  /** Keys the host itself defines (not in plugin.xml) that the plug-in reads. */
  private val hostDefaults = mapOf("ijent.multiple.connections.mode" to "false")

  @JvmStatic
  fun get(key: String): RegistryValue = RegistryValue(key)

  @JvmStatic
  fun `is`(key: String): Boolean = get(key).asBoolean()

  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean): Boolean = runCatching { get(key).asBoolean() }.getOrDefault(defaultValue)

  @JvmStatic
  fun intValue(key: String): Int = get(key).asInteger()

  @JvmStatic
  fun intValue(key: String, defaultValue: Int): Int = runCatching { get(key).asInteger() }.getOrDefault(defaultValue)

  @JvmStatic
  fun stringValue(key: String): String = get(key).asString()
}
