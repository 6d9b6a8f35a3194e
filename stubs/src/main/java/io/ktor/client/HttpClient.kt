// Stand-in for the ktor HTTP client: a GET through java.net's URL connection, its response body read as a stream.
package io.ktor.client

import java.io.Closeable
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI

class HttpClient(internal val proxy: Proxy = Proxy.NO_PROXY) : Closeable {
  /**
   * Does nothing here; ktor's close shuts down its engine.
   */
  override fun close() {}
}

class HttpStatement internal constructor(private val client: HttpClient, private val url: String) {
  suspend fun <T> execute(block: suspend (io.ktor.client.statement.HttpResponse) -> T): T {
    val connection = URI(url).toURL().openConnection(client.proxy) as HttpURLConnection
    try {
      return block(io.ktor.client.statement.HttpResponse(connection))
    }
    finally {
      connection.disconnect()
    }
  }
}
