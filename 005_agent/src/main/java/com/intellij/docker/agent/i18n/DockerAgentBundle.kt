/*
 * Looks up message texts by key and fills their placeholders with MessageFormat.
 */
package com.intellij.docker.agent.i18n

import java.text.MessageFormat
import java.util.ResourceBundle

/** Texts of the engine client, from messages/DockerAgentBundle.properties. */
object DockerAgentBundle {
  private const val BUNDLE = "messages.DockerAgentBundle"
  /**
   * Loaded on first use; a missing bundle makes that first call throw.
   */
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  /**
   * Params fill {0}, {1} and so on in order; a missing key throws.
   */
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
