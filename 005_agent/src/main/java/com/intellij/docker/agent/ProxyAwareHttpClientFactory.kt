package com.intellij.docker.agent

import io.ktor.client.HttpClient
import java.net.InetSocketAddress
import java.net.Proxy

/** HTTP clients that go through the host's proxy (the [ServicesRegistrar.PROXY_SETTINGS_SERVICE]) when one is set. */
object ProxyAwareHttpClientFactory {
  /** The host's proxy: its type, and the address for a non-direct one. */
  class ProxyData(val type: Proxy.Type, val host: String?, val port: Int)

  /**
   * The service's key is typed () -> Any?, so the cast to a ProxyData provider is unchecked;
   * without a registered service this gives null.
   */
  @Suppress("UNCHECKED_CAST")
  fun currentProxy(): ProxyData? = (ServicesRegistrar.get(ServicesRegistrar.PROXY_SETTINGS_SERVICE) as (() -> ProxyData?)?)?.invoke()

  fun newClientUsingProxyIfPossible(): HttpClient {
    val data = currentProxy()
    /**
     * With no proxy, a direct one, or one without a host, a plain client is returned.
     */
    if (data == null || data.type == Proxy.Type.DIRECT || data.host == null) return HttpClient()
    /**
     * The address is left unresolved, so no DNS lookup happens when the client is made.
     */
    return HttpClient(Proxy(data.type, InetSocketAddress.createUnresolved(data.host, data.port)))
  }
}
