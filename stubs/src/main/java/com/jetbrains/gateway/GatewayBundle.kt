// Stand-in for the remote-development connector's message bundle (messages/GatewayBundle.properties in stubs).
package com.jetbrains.gateway

import java.text.MessageFormat
import java.util.ResourceBundle

object GatewayBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.GatewayBundle") }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String {
    val pattern = if (bundle.containsKey(key)) bundle.getString(key) else "!$key!"
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
