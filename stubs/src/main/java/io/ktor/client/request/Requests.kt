// Stand-in for ktor's request builders: a prepared GET.
package io.ktor.client.request

import io.ktor.client.HttpClient
import io.ktor.client.HttpStatement

fun HttpClient.prepareGet(url: String): HttpStatement = HttpStatement(this, url)
