/*
 * Supplies a generic registry provider. It accepts any configuration whose provider id is null or
 * equal to its own id, offers the default configurator, and throws UnsupportedOperationException
 * with a localized message instead of building a registry root.
 */
package com.intellij.docker.view.registry

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.view.registry.node.DockerRegistryRoot

class DockerDummyRegistryProvider : DockerRegistryProvider() {
  override val registryName: String
    get() = "Generic"
  override val id: String
    get() = "DockerDummyRegistryProvider"

  override fun isApplicableTo(registry: DockerRegistryConfiguration): Boolean {
    // A null provider id also matches, so configurations with no stored provider id are accepted
    // here too.
    return registry.registryProviderId == null || registry.registryProviderId == id
  }

  override fun createConfigurator(): Configurator {
    return Configurator.Default()
  }

  override fun doGetRegistryRoot(registry: DockerRegistryConfiguration): DockerRegistryRoot {
    throw UnsupportedOperationException(DockerBundle.message("DockerRegistryConfigurable.error.unsupporded.registry"))
  }
}
