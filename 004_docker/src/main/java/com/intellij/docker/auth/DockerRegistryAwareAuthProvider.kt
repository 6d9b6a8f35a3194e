package com.intellij.docker.auth

import com.github.dockerjava.api.model.AuthConfig
import com.intellij.docker.agent.auth.DockerAuthProvider

/**
 * The auth provider the plug-in gives its engine clients. Credentials come from [base] (the docker config's
 * credential helpers); the plug-in's own registry list is not consulted while registries are out of the build.
 */
class DockerRegistryAwareAuthProvider(private val base: DockerAuthProvider) : DockerAuthProvider {
  /**
   * Pure delegation. A null from base, meaning no credentials for the domain, is passed on
   * unchanged.
   */
  override suspend fun getAuthConfig(domain: String): AuthConfig? = base.getAuthConfig(domain)

  /**
   * The host list is exactly what base lists; nothing is added here.
   */
  override suspend fun listAllSupportedHosts(): List<String> = base.listAllSupportedHosts()
}
