package com.intellij.docker.agent.util

import java.io.IOException
import java.net.ProxySelector
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import kotlinx.coroutines.future.await

/** Plain HTTP GETs for registry look-ups, through the JVM's default proxy selector. */
class HttpRequestExecutor(
  private val client: HttpClient = HttpClient.newBuilder()
    .followRedirects(HttpClient.Redirect.NORMAL)
    .connectTimeout(Duration.ofSeconds(10))
    .proxy(ProxySelector.getDefault() ?: HttpClient.Builder.NO_PROXY)
    .build(),
) {
  /**
   * Holds the whole body as one string. header() matches names ignoring case, whatever case the
   * server sent.
   */
  class ResponseWithHeaders(val content: String, private val headers: Map<String, List<String>>) {
    /** All values of a header, matched case-insensitively. */
    fun header(name: String): List<String> = headers.entries.filter { it.key.equals(name, ignoreCase = true) }.flatMap { it.value }
  }

  /** Sends a GET; an answer other than 2xx is an IOException. */
  suspend fun get(uri: URI, headers: Map<String, String>): ResponseWithHeaders {
    val (status, response) = getWithStatus(uri, headers)
    // The body of a non-2xx answer is lost here. Callers that need it use getWithStatus.
    if (status !in 200..299) throw IOException("GET $uri answered $status")
    return response
  }

  /** Sends a GET and hands back the status code with the answer, whatever the status. */
  suspend fun getWithStatus(uri: URI, headers: Map<String, String>): Pair<Int, ResponseWithHeaders> {
    // The 30-second limit covers waiting for the response. The 10-second connect limit is set on
    // the client.
    val request = HttpRequest.newBuilder(uri).GET().timeout(Duration.ofSeconds(30))
      .apply { headers.forEach { (name, value) -> header(name, value) } }
      .build()
    // Awaiting the future suspends rather than blocking the thread. The whole body is read into
    // memory.
    val response = client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
    return response.statusCode() to ResponseWithHeaders(response.body(), response.headers().map())
  }

  /** Sends a POST of a JSON body and hands back the status code with the answer. */
  suspend fun postJson(uri: URI, body: String): Pair<Int, ResponseWithHeaders> {
    // No status is turned into an exception here, so the caller checks the code.
    val request = HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString(body)).timeout(Duration.ofSeconds(30))
      .header("Content-Type", "application/json")
      .build()
    val response = client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
    return response.statusCode() to ResponseWithHeaders(response.body(), response.headers().map())
  }
}

/**
 * Gives only the body. Headers are dropped, and a non-2xx status throws.
 */
suspend fun HttpRequestExecutor.httpGet(uri: URI, headers: Map<String, String> = emptyMap()): String = get(uri, headers).content

suspend fun HttpRequestExecutor.httpGetWithHeaders(uri: URI, headers: Map<String, String> = emptyMap()): HttpRequestExecutor.ResponseWithHeaders =
  get(uri, headers)

/** The URI with `name=value` added to its query, URL-encoded. */
fun URI.addQueryParameter(name: String, value: String): URI {
  // Name and value are form-encoded, so a space becomes + rather than %20.
  val pair = URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)
  val query = rawQuery?.let { "$it&$pair" } ?: pair
  return URI(scheme + "://" + rawAuthority + rawPath + "?" + query)
}
