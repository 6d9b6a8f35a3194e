// Stand-in for the station component's message bundle (messages/StationBundle.properties in stubs).
package com.intellij.station.core

import java.text.MessageFormat
import java.util.ResourceBundle

object StationBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.StationBundle") }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String {
    val pattern = if (bundle.containsKey(key)) bundle.getString(key) else "!$key!"
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
