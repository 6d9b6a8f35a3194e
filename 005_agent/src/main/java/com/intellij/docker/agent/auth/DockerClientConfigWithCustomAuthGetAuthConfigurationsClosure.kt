/*
 * A suspendable step that asks the custom auth provider for one registry address's credentials and
 * records the answer in a results map shared with its caller.
 */
package com.intellij.docker.agent.auth

import com.github.dockerjava.api.model.AuthConfig
import com.intellij.docker.agent.auth.DockerClientConfigWithCustomAuth.Companion.putConfig
import kotlinx.coroutines.CoroutineScope

/** Asks the custom provider for one registry address of the delegate's configurations. */
internal class DockerClientConfigWithCustomAuthGetAuthConfigurationsClosure(
  private val customResults: MutableMap<String, AuthConfig>,
  private val config: DockerClientConfigWithCustomAuth,
  private val address: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The provider is asked with the converted host name, not the raw address.
    customResults.putConfig(config.authProvider.getAuthConfig(convertToHostname(address)))
  }
}
