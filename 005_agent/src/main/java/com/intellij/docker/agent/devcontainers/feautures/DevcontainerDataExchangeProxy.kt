/*
 * Routes feature downloads, the cache location and progress messages through one interface, so
 * feature code need not know where the IDE runs. RemoteProxy downloads with the JDK HTTP client
 * and computes the cache path from the home of the machine behind the working folder.
 */
package com.intellij.docker.agent.devcontainers.feautures

import com.intellij.docker.agent.eel.DockerEel
import com.intellij.docker.agent.terminal.pipe.DockerMessagesPrinter
import com.intellij.docker.agent.terminal.pipe.DockerMessagesPrinter.Companion.messagesPrinter
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** How feature data reaches the build: downloads, the cache folder they unpack to, and where messages go. */
interface DevcontainerDataExchangeProxy {
  /**
   * Null means the resource is absent; other failures throw.
   */
  suspend fun httpGetBin(url: String, extraHeaders: Map<String, String> = emptyMap()): ByteArray?
  suspend fun getCachePath(workingDir: Path): String
  fun getPrinter(): DockerMessagesPrinter

  /** Downloads over HTTP from the machine the IDE runs on; caches under the user's home of [DockerEel]'s machine. */
  class RemoteProxy(private val printer: DockerMessagesPrinter) : DevcontainerDataExchangeProxy {
    /**
     * `HttpClient.send` blocks, so it runs on the IO dispatcher.
     */
    override suspend fun httpGetBin(url: String, extraHeaders: Map<String, String>): ByteArray? = withContext(Dispatchers.IO) {
      val request = HttpRequest.newBuilder(URI(url)).apply { extraHeaders.forEach { (k, v) -> header(k, v) } }.build()
      // A new client per call; NORMAL redirects are followed, except from https to http.
      val response = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build().send(request, HttpResponse.BodyHandlers.ofByteArray())
      // Only 200 yields bytes; 404 yields null; any other status, 500 for example, throws `HTTP
      // 500`.
      when (response.statusCode()) {
        200 -> response.body()
        404 -> null
        else -> error("HTTP ${response.statusCode()}")
      }
    }

    /**
     * Gives `<home>/.cache/devcontainer-features` for the user home of the working folder's
     * machine.
     */
    override suspend fun getCachePath(workingDir: Path): String = "${DockerEel.getFacade(workingDir).getUserHome()}/.cache/devcontainer-features"

    override fun getPrinter(): DockerMessagesPrinter = printer
  }

  companion object {
    /**
     * Without a printer in the coroutine context, messages go to SILENT.
     */
    fun getCurrMessagesPrinter(context: CoroutineContext): DockerMessagesPrinter = context.messagesPrinter ?: DockerMessagesPrinter.SILENT
  }
}
