// Stand-in for the IDE platform's clouds messages: the texts of the keys the plug-in uses.
package com.intellij.platform.clouds

import java.text.MessageFormat
import java.util.function.Supplier

object CloudsBundle {
  private val messages = mapOf(
    "ConsoleTab.title" to "Console",
  )

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(messages[key] ?: "!$key!", *params)

  @JvmStatic
  fun messagePointer(key: String, vararg params: Any?): Supplier<String> = Supplier { message(key, *params) }
}
