/*
 * Reduces a registry URL to its host part, so that it can be compared with hostnames.
 */
@file:JvmName("DockerRegistryAuthUtil")

package com.intellij.docker.agent.auth

import org.jetbrains.annotations.ApiStatus

private const val HTTP_PROTOCOL = "http://"
private const val HTTPS_PROTOCOL = "https://"

@ApiStatus.Internal
fun convertToHostname(url: String): String {
  // Only one scheme prefix is removed, and the match is case-sensitive.
  val prefixRemoved = when {
    url.startsWith(HTTP_PROTOCOL) -> url.removePrefix(HTTP_PROTOCOL)
    url.startsWith(HTTPS_PROTOCOL) -> url.removePrefix(HTTPS_PROTOCOL)
    else -> url
  }
  val postFixRemoved = prefixRemoved.takeWhile { it != '/' }
  return postFixRemoved
}
