// Stand-in for ktor's content length of a response.
package io.ktor.http

import io.ktor.client.statement.HttpResponse

fun HttpResponse.contentLength(): Long? = connection.contentLengthLong.takeIf { it >= 0 }
