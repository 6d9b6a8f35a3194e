/*
 * Checks which Docker Hub host DockerSearch contacts for each kind of query, and which queries
 * contact none at all. A local socket stands in as the JVM's default proxy: it records each
 * request's first line and answers 403, so the expected outcomes are empty lists or an
 * IOException.
 */
package com.intellij.docker.agent.image

import com.intellij.docker.agent.image.search.DockerSearch
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * Docker Hub can't be reached from here: the requests are followed to the loopback proxy that the
 * search's HTTP client is routed through, which refuses them.
 */
class DockerSearchTest {
  @Test
  fun `prefixes choose the lookup, and each lookup asks the right Docker Hub host`() = runBlocking<Unit> {
    val requests = CopyOnWriteArrayList<String>()
    // Port 0 picks a free local port.
    val proxy = ServerSocket(0)
    // The daemon thread does not keep the JVM alive, and accept fails once the socket is closed,
    // which ends the loop.
    thread(isDaemon = true) {
      while (!proxy.isClosed) {
        val socket = runCatching { proxy.accept() }.getOrNull() ?: break
        socket.use {
          // Only the request line is kept; for HTTPS traffic it is a CONNECT naming host:port.
          requests += it.getInputStream().bufferedReader().readLine()
          it.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
        }
      }
    }
    val previous = ProxySelector.getDefault()
    // The selector is set for the whole JVM, so the previous one is restored in finally.
    ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("127.0.0.1", proxy.localPort)))
    try {
      val search = DockerSearch()
      // These three lookups return empty lists without sending anything, since only three requests
      // are recorded in total.
      assertEquals(emptyList(), search.listImageTags("bad\$name"))
      assertEquals(emptyList(), search.listRepositoriesInNamespace("a/b"))
      assertEquals(emptyList(), search.listImageDigests("nginx"))

      // A plain name, a namespace ending in "/" and a name ending in ":" each contact a different
      // host, in the order asserted below, and the proxy's 403 surfaces as IOException.
      assertFailsWith<IOException> { search.searchForCompletions("ngin") }
      assertFailsWith<IOException> { search.searchForCompletions("bitnami/") }
      assertFailsWith<IOException> { search.searchForCompletions("nginx:") }
      assertEquals(
        listOf("registry.hub.docker.com:443", "hub.docker.com:443", "auth.docker.io:443"),
        requests.map { it.removePrefix("CONNECT ").substringBefore(' ') })
      assertTrue(requests.all { it.startsWith("CONNECT ") })
    }
    finally {
      ProxySelector.setDefault(previous)
      proxy.close()
    }
  }
}
