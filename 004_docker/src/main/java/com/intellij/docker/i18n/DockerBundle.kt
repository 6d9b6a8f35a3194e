/*
 * Turns message keys into text: the bundle is loaded on first use, a pattern goes through
 * MessageFormat only when parameters are given, and messagePointer delays the whole look-up until
 * its supplier is read.
 */
package com.intellij.docker.i18n

import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier
import org.jetbrains.annotations.PropertyKey

const val BUNDLE: String = "messages.DockerBundle"

/** The plug-in's messages, from messages/DockerBundle.properties. */
object DockerBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String {
    // A key missing from the bundle shows as "!key!" instead of throwing.
    val pattern = if (bundle.containsKey(key)) bundle.getString(key) else "!$key!"
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }

  @JvmStatic
  fun messagePointer(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): Supplier<String> =
    Supplier { message(key, *params) }
}
