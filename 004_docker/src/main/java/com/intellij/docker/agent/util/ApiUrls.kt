package com.intellij.docker.agent.util

/**
 * An engine address as the docker CLI takes it in DOCKER_HOST: a bare path becomes `unix://path`,
 * `host:port` becomes `tcp://host:port`, `http(s)://` becomes `tcp://`; other schemes stay.
 */
fun String.fixApiUrlSchema(): String {
  val url = trim()
  return when {
    // An empty address stays empty and gets no scheme.
    url.isEmpty() -> url
    url.startsWith("http://") -> "tcp://" + url.removePrefix("http://")
    url.startsWith("https://") -> "tcp://" + url.removePrefix("https://")
    "://" in url -> url
    url.startsWith("/") -> "unix://$url"
    else -> "tcp://$url"
  }
}
