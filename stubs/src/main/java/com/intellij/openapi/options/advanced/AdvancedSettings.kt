// Stand-in for the IDE platform's advanced settings: ids and defaults come from plugin.xml `advancedSetting`
// extensions; values set at run time are kept for the session.
package com.intellij.openapi.options.advanced

import com.intellij.openapi.extensions.ExtensionPointName
import java.util.concurrent.ConcurrentHashMap

object AdvancedSettings {
  private val values = ConcurrentHashMap<String, String>()

  private fun value(id: String): String = values[id] ?: System.getProperty(id)
    ?: ExtensionPointName.area().getElements("com.intellij.advancedSetting").firstOrNull { it["id"] == id }?.get("default")
    ?: throw IllegalArgumentException("Advanced setting $id is not defined")

  @JvmStatic
  fun getBoolean(id: String): Boolean = value(id).toBoolean()

  @JvmStatic
  fun getInt(id: String): Int = value(id).trim().toInt()

  @JvmStatic
  fun getString(id: String): String = value(id)

  @JvmStatic
  fun setBoolean(id: String, value: Boolean) { values[id] = value.toString() }

  @JvmStatic
  fun setInt(id: String, value: Int) { values[id] = value.toString() }

  @JvmStatic
  fun setString(id: String, value: String) { values[id] = value }
}
