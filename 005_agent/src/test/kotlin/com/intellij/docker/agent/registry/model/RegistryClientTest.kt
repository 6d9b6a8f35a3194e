/*
 * Registers handlers per test on a loopback HttpServer with an ephemeral port and drives the real
 * clients through one HttpRequestExecutor. In the v2 flow, any /v2/ call without the token draws a
 * 401 challenge that names /token. That endpoint hands out the token only for the expected Basic
 * header and service. The Docker Hub flow posts a JSON login for a token and follows next links
 * across two pages.
 */
package com.intellij.docker.agent.registry.model

import com.intellij.docker.agent.util.HttpRequestExecutor
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

/** The registry client against a loopback HTTP server playing a token-protected v2 registry and Docker Hub's API. */
class RegistryClientTest {
  /**
   * Port 0 lets the system choose a free port, which the next line reads back through
   * server.address.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
  private val base = "http://127.0.0.1:${server.address.port}"
  private val executor = HttpRequestExecutor(HttpClient.newHttpClient())
  /**
   * This is the exact header that /token compares with, so any other user or password gets 401.
   */
  private val basic = "Basic " + Base64.getEncoder().encodeToString("user:pass".toByteArray())

  @AfterTest
  fun stop() = server.stop(0)

  /**
   * For HttpServer, -1 means no body while 0 would mean chunked encoding, so an empty answer must
   * pass -1 rather than its size.
   */
  private fun HttpExchange.answer(status: Int, body: String = "", vararg headers: Pair<String, String>) {
    headers.forEach { (name, value) -> responseHeaders.add(name, value) }
    val bytes = body.toByteArray()
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
  }

  private fun tokenProtectedRegistry() {
    // The client has to send this service value on to /token, whose handler checks the query for
    // service=loopback.
    val challenge = "WWW-Authenticate" to "Bearer realm=\"$base/token\",service=\"loopback\",scope=\"registry:catalog:*\""
    server.createContext("/token") { ex ->
      if (ex.requestHeaders.getFirst("Authorization") == basic && ex.requestURI.query.contains("service=loopback")) ex.answer(200, """{"token":"t0k"}""")
      else ex.answer(401)
    }
    server.createContext("/v2/") { ex ->
      when {
        ex.requestHeaders.getFirst("Authorization") != "Bearer t0k" -> ex.answer(401, "", challenge)
        // One nested and one top-level name: team/app lands in namespace "team", and solo lands in
        // the empty one.
        ex.requestURI.path == "/v2/_catalog" -> ex.answer(200, """{"repositories":["team/app","solo"]}""")
        // Tags are served as 2, 1, while the test expects 1, 2.
        ex.requestURI.path == "/v2/team/app/tags/list" -> ex.answer(200, """{"name":"team/app","tags":["2","1"]}""")
        else -> ex.answer(200, "{}")
      }
    }
  }

  @Test
  fun `a v2 registry answers after the Bearer challenge, catalog names split into namespaces`() = runBlocking {
    tokenProtectedRegistry()
    val registry = gitlabRegistry(base, executor, DockerRegistry.Userdata("user", "pass"))
    val namespaces = registry.getNamespaces()
    assertEquals(listOf("", "team"), namespaces.map { it.name })
    val app = namespaces[1].getRepositories().single()
    assertEquals("team/app", getFullPath(app))
    assertEquals(listOf("1", "2"), app.getTags().map { it.name })
    assertEquals(listOf("solo"), namespaces[0].getRepositories().map { getFullPath(it) })
    registry.checkCredentials(DockerRegistry.Userdata("user", "pass"))
  }

  @Test
  fun `refused credentials fail the connection test`() = runBlocking<Unit> {
    tokenProtectedRegistry()
    val registry = gitlabRegistry(base, executor, null)
    val error = assertFailsWith<IOException> { registry.checkCredentials(DockerRegistry.Userdata("user", "wrong")) }
    assertContains(error.message!!, "Authentication")
    assertFailsWith<IOException> { registry.getNamespaces() }
  }

  @Test
  fun `addresses without a scheme use plain HTTP on loopback only`() {
    // Loopback without a scheme gets http, a public host gets https with its trailing slash
    // dropped, and address drops the scheme.
    assertEquals(URI("http://127.0.0.1:5000"), DockerRegistry.Address.parse("127.0.0.1:5000").uri)
    assertEquals(URI("https://registry.gitlab.com"), DockerRegistry.Address.parse("registry.gitlab.com/").uri)
    assertEquals("registry.gitlab.com", DockerRegistry.Address.parse("https://registry.gitlab.com").address)
  }

  @Test
  fun `Docker Hub signs in and lists the user repositories page by page with the token`() = runBlocking<Unit> {
    server.createContext("/v2/users/login") { ex ->
      val body = ex.requestBody.readBytes().decodeToString()
      if (ex.requestMethod == "POST" && "\"username\":\"user\"" in body && "\"password\":\"pass\"" in body) ex.answer(200, """{"token":"jwt"}""")
      else ex.answer(401)
    }
    // The context matches every path under it, so only the query tells the two pages apart.
    server.createContext("/v2/repositories/user/") { ex ->
      if (ex.requestHeaders.getFirst("Authorization") != "Bearer jwt") ex.answer(401)
      else if (ex.requestURI.query.contains("page=2")) ex.answer(200, """{"next":null,"results":[{"name":"b"}]}""")
      else ex.answer(200, """{"next":"$base/v2/repositories/user/?page_size=100&page=2","results":[{"name":"c"},{"name":"a"}]}""")
    }
    val hub = DockerHubRegistry(executor, DockerRegistry.Userdata("user", "pass"), URI(base))
    val namespace = hub.getNamespaces().single()
    assertEquals("user", namespace.name)
    assertEquals(listOf("a", "b", "c"), namespace.getRepositories().map { it.name })
    // A wrong password draws 401 from the login handler, which must surface as IOException.
    assertFailsWith<IOException> { hub.checkCredentials(DockerRegistry.Userdata("user", "nope")) }
  }
}
