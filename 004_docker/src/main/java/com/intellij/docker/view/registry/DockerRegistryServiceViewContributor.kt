/*
 * Supplies the registries section of the Services view. It gives the section a fixed title, takes
 * its top-level rows from the registry manager's roots, and lets each root describe its own row.
 */
package com.intellij.docker.view.registry

import com.intellij.docker.registry.DockerRegistryManager
import com.intellij.docker.view.registry.node.DockerRegistryRoot
import com.intellij.execution.services.ServiceViewContributor
import com.intellij.execution.services.ServiceViewDescriptor
import com.intellij.execution.services.SimpleServiceViewDescriptor
import com.intellij.openapi.project.Project

/** The registries part of the Services view: one node per configured registry that can be browsed. */
class DockerRegistryServiceViewContributor : ServiceViewContributor<DockerRegistryRoot> {
  override fun getViewDescriptor(project: Project): ServiceViewDescriptor = SimpleServiceViewDescriptor("Docker Registries", null)

  /**
   * The manager is asked again on every call, and the project argument plays no part in which
   * roots are returned.
   */
  override fun getServices(project: Project): List<DockerRegistryRoot> = DockerRegistryManager.getInstance().registryRoots

  /**
   * Delegates to the root, so each row shows that registry's label and address with a folder icon.
   */
  override fun getServiceDescriptor(project: Project, service: DockerRegistryRoot): ServiceViewDescriptor = service.getNodeViewDescriptor(project)
}
