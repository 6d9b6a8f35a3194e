package com.intellij.docker.agent

import java.net.Proxy

/** Outgoing HTTP through the host's proxy (the host hands its settings over as [ServicesRegistrar.PROXY_SETTINGS_SERVICE]). */
object ProxyAwareHttpClientFactory {
  /** The host's proxy: its kind and address. */
  data class ProxyData(val type: Proxy.Type, val host: String, val port: Int)
}
