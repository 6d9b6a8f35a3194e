/*
 * Wraps a default docker-java client config so that registry credentials come first from a custom
 * auth provider and only then from the wrapped config. Every other setting is delegated unchanged.
 * The provider is built once, on first use, from the delegate's docker config path. Lookups for a
 * single image are keyed by the image's registry domain. The full configuration list merges
 * provider results for the delegate's own registries and for every host the provider lists into
 * the delegate's map.
 */
package com.intellij.docker.agent.auth

import com.github.dockerjava.api.model.AuthConfig
import com.github.dockerjava.api.model.AuthConfigurations
import com.github.dockerjava.core.DefaultDockerClientConfig
import com.github.dockerjava.core.DockerClientConfig
import com.intellij.docker.agent.DockerRepoTag
import kotlinx.coroutines.runBlocking

class DockerClientConfigWithCustomAuth(
  private val authProviderCreator: DockerAuthProvider.Creator,
  private val delegate: DefaultDockerClientConfig,
) : DockerClientConfig by delegate {

  /**
   * Built lazily, so the docker config path is read only when credentials are first needed.
   */
  internal val authProvider: DockerAuthProvider by lazy {
    authProviderCreator.create(delegate.dockerConfigPath)
  }

  override fun effectiveAuthConfig(imageName: String): AuthConfig? {
    val domain = DockerRepoTag.fromString(imageName).domain
    // Images with no registry domain skip the provider and use the delegate's lookup only.
    if (!domain.isNullOrBlank()) {
      val credentials = runBlocking { authProvider.getAuthConfig(domain) }
      if (credentials != null) return credentials
    }

    return delegate.effectiveAuthConfig(imageName)
  }

  override fun getAuthConfigurations(): AuthConfigurations {
    val customResults: MutableMap<String, AuthConfig> = mutableMapOf()
    // Keys are copied to a set first, and each is resolved in its own blocking call that fills the
    // shared customResults map.
    delegate.authConfigurations.configs.keys.toSet().forEach {
      runBlocking(block = DockerClientConfigWithCustomAuthGetAuthConfigurationsClosure(customResults, this, it))
    }

    runBlocking {
      authProvider.listAllSupportedHosts().forEach {
        // Hosts already filled in by the loop above are not queried again.
        if (!customResults.containsKey(it)) {
          customResults.putConfig(authProvider.getAuthConfig(it))
        }
      }
    }
    val authConfigurations = delegate.authConfigurations
    // Provider entries overwrite the delegate's entries that have the same key.
    authConfigurations.configs.putAll(customResults)
    return authConfigurations
  }

  companion object {
    internal fun MutableMap<String, AuthConfig>.putConfig(config: AuthConfig?) {
      // Entries are keyed by the config's own registryAddress, not by the host that was queried. A
      // null config adds nothing.
      if (config != null) this[config.registryAddress] = config
    }
  }
}
