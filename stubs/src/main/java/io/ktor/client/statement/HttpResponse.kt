// Stand-in for ktor's HTTP response and its body channel.
package io.ktor.client.statement

import io.ktor.utils.io.ByteReadChannel
import java.net.HttpURLConnection

class HttpResponse internal constructor(internal val connection: HttpURLConnection)

/**
 * An error status throws here, unlike ktor, which gives that response's body.
 */
fun HttpResponse.bodyAsChannel(): ByteReadChannel = ByteReadChannel(connection.inputStream)
