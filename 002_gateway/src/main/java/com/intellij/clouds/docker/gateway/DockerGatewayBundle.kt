/*
 * Reads the dev container connector's texts from one resource bundle that is loaded on first use.
 * A missing key shows as !key!, and MessageFormat is applied only when parameters are given.
 */
package com.intellij.clouds.docker.gateway

import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier
import org.jetbrains.annotations.PropertyKey

const val GATEWAY_BUNDLE: String = "messages.DockerGatewayBundle"

/** The dev container connector's messages, from messages/DockerGatewayBundle.properties. */
object DockerGatewayBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(GATEWAY_BUNDLE) }

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = GATEWAY_BUNDLE) key: String, vararg params: Any?): String {
    val pattern = if (bundle.containsKey(key)) bundle.getString(key) else "!$key!"
    // Without params the pattern is returned raw, so any quotes and braces in it are left
    // unprocessed.
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }

  @JvmStatic
  fun messagePointer(@PropertyKey(resourceBundle = GATEWAY_BUNDLE) key: String, vararg params: Any?): Supplier<String> =
    Supplier { message(key, *params) }
}
