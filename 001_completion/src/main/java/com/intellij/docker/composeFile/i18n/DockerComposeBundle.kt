/*
 * Looks up a compose-file text by key and fills in its placeholders with MessageFormat.
 */
package com.intellij.docker.composeFile.i18n

import java.text.MessageFormat
import java.util.ResourceBundle

/**
 * Texts of the compose-file support, from messages/DockerComposeBundle.properties.
 */
object DockerComposeBundle {
  private const val BUNDLE = "messages.DockerComposeBundle"

  /**
   * A missing key makes getString throw MissingResourceException.
   */
  fun message(key: String, vararg params: Any): String =
    MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), *params)
}
