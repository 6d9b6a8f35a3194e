package com.intellij.docker

import com.intellij.docker.agent.ProxyAwareHttpClientFactory
import java.net.Proxy

/** The host's HTTP proxy (its https, else http proxy settings of the JVM); null when it connects directly. */
fun getProxyData(): ProxyAwareHttpClientFactory.ProxyData? {
  // https is tried first; the first scheme with a non-blank host wins.
  for (scheme in listOf("https", "http")) {
    val host = System.getProperty("$scheme.proxyHost")?.takeIf { it.isNotBlank() } ?: continue
    // A missing or non-numeric port falls back to 443 for https and 80 for http.
    val port = System.getProperty("$scheme.proxyPort")?.toIntOrNull() ?: if (scheme == "https") 443 else 80
    return ProxyAwareHttpClientFactory.ProxyData(Proxy.Type.HTTP, host, port)
  }
  return null
}
