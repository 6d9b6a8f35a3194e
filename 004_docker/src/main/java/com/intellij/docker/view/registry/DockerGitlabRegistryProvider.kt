/*
 * Describes the GitLab registry provider. Its configurator is built from a localized token label.
 * Its registry root wraps the configuration together with a lambda that builds a GitLab registry
 * model from the configured address, a supplied HTTP executor and the configuration's user data.
 */
package com.intellij.docker.view.registry

import com.intellij.docker.agent.registry.model.gitlabRegistry
import com.intellij.docker.agent.util.HttpRequestExecutor
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.utils.userdata
import com.intellij.docker.view.registry.node.DockerRegistryRoot
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class DockerGitlabRegistryProvider : DockerRegistryProvider() {
  override val registryName: String
    get() = "GitLab"
  override val id: String
    get() = "DockerGitlabRegistryProvider"

  override fun createConfigurator(): Configurator {
    // The label is looked up each time a configurator is created and handed to the closure class.
    val tokenText = DockerBundle.message("DockerRegistryConfigurable.token.text")
    return DockerGitlabRegistryProviderCreateConfiguratorClosure(tokenText)
  }

  override fun doGetRegistryRoot(registry: DockerRegistryConfiguration): DockerRegistryRoot {
    // The lambda only captures registry, so the GitLab model is not built until the lambda is
    // called with an executor.
    return DockerRegistryRoot(registry) { executor: HttpRequestExecutor -> gitlabRegistry(registry.address, executor, registry.userdata()) }
  }
}
