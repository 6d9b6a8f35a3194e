/*
 * Asks Docker Hub's token endpoint for an anonymous pull token for one repository and maps the
 * JSON reply onto a Token.
 */
package com.intellij.docker.agent.image.search

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.intellij.docker.agent.util.HttpRequestExecutor
import com.intellij.docker.agent.util.addQueryParameter
import com.intellij.docker.agent.util.httpGet
import com.intellij.docker.agent.util.mapJsonTo
import java.net.URI

/** Anonymous pull tokens from Docker Hub's token service, for reading tags and manifests. */
class DockerOauthHelper(private val client: HttpRequestExecutor) {
  @JsonIgnoreProperties(ignoreUnknown = true)
  class Token {
    /**
     * Stays an empty string when the reply has no token field.
     */
    @JsonProperty("token") var token: String = ""
  }

  suspend fun obtainToken(imageFqn: String): Token {
    // The scope asks only for pull rights, e.g. library/ubuntu gives
    // repository:library/ubuntu:pull.
    val uri = URI("https://auth.docker.io/token")
      .addQueryParameter("service", "registry.docker.io")
      .addQueryParameter("scope", "repository:$imageFqn:pull")
    return client.httpGet(uri).mapJsonTo<Token>()
  }
}
