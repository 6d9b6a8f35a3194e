// Stand-in for the IDE platform's remote-servers messages: the texts of the keys the plug-in uses.
package com.intellij.remoteServer

import java.text.MessageFormat
import java.util.function.Supplier

object CloudBundle {
  private val messages = mapOf(
    "clouds.configure.empty.selection.string" to "Select a {0} configuration to view or edit its details",
    "cloud.status.cannot.connect" to "Cannot connect: {0}",
    "task.title.connecting" to "Connecting…",
    "cloud.status.connection.successful" to "Connection successful",
    "dialog.title.edit.deployment.configuration" to "Edit Deployment Configuration",
  )

  /**
   * Only the five keys above have texts, unlike the platform's properties bundle; any other key
   * gives !key!.
   */
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(messages[key] ?: "!$key!", *params)

  @JvmStatic
  fun messagePointer(key: String, vararg params: Any?): Supplier<String> = Supplier { message(key, *params) }
}
