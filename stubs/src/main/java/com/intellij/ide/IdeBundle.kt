// Stand-in for the IDE platform's own messages: the texts of the keys the plug-in uses.
package com.intellij.ide

import java.text.MessageFormat

object IdeBundle {
  /**
   * Only this key is known; any other formats as !key!.
   */
  private val messages = mapOf("action.refresh" to "Refresh")

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(messages[key] ?: "!$key!", *params)
}
