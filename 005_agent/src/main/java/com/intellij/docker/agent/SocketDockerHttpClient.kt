package com.intellij.docker.agent

import com.github.dockerjava.transport.DockerHttpClient
import java.io.InputStream
import java.net.Socket
import kotlin.concurrent.thread
import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.http.config.Http1Config
import org.apache.hc.core5.http.impl.io.DefaultBHttpClientConnection
import org.apache.hc.core5.http.io.entity.InputStreamEntity
import org.apache.hc.core5.http.message.BasicClassicHttpRequest

/**
 * HTTP/1.1 to the engine over a fresh socket per request, for engines reached through
 * [DockerAgentConfig.WithConnectionViaSocket].
 */
internal class SocketDockerHttpClient(private val socketFactory: () -> Socket) : DockerHttpClient {
  override fun execute(request: DockerHttpClient.Request): DockerHttpClient.Response {
    // A new socket is opened for each request; closing the response closes its connection.
    val socket = socketFactory()
    val connection = DefaultBHttpClientConnection(Http1Config.DEFAULT)
    connection.bind(socket)
    val httpRequest = BasicClassicHttpRequest(request.method(), request.path())
    // HTTP/1.1 needs a Host header; it is set first so that a Host header from the request
    // replaces it.
    httpRequest.setHeader("Host", "localhost")
    request.headers().forEach { (name, value) -> httpRequest.setHeader(name, value) }
    request.body()?.let {
      // The body may be a stream of unknown length (a build context, an archive), so it is sent chunked.
      httpRequest.setHeader("Transfer-Encoding", "chunked")
      // A length of -1 marks the length as unknown, which goes with the chunked encoding.
      httpRequest.entity = InputStreamEntity(it, -1, ContentType.APPLICATION_JSON)
    }
    connection.sendRequestHeader(httpRequest)
    if (httpRequest.entity != null) connection.sendRequestEntity(httpRequest)
    connection.flush()
    val response = connection.receiveResponseHeader()
    // The response head and entity are read before any stdin is sent.
    connection.receiveResponseEntity(response)
    // An attached stdin is streamed to the engine after the upgrade answer, until it ends.
    request.hijackedInput()?.let { input ->
      thread(isDaemon = true, name = "docker-socket-stdin") {
        // shutdownOutput ends only the write half, so the engine sees stdin end while output can
        // still be read; a failed copy ends quietly.
        runCatching { input.copyTo(socket.getOutputStream()); socket.shutdownOutput() }
      }
    }
    // Repeated header names are kept as one list of values.
    val headers = response.headers.groupBy({ it.name }, { it.value })
    return object : DockerHttpClient.Response {
      override fun getStatusCode(): Int = response.code
      override fun getHeaders(): Map<String, List<String>> = headers
      override fun getBody(): InputStream = response.entity?.content ?: InputStream.nullInputStream()
      override fun close() = connection.close()
    }
  }

  /**
   * Nothing is held here; each socket belongs to its response.
   */
  override fun close() {}
}
