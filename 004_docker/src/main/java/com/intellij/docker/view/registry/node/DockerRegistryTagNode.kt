/*
 * Wraps one tag of a registry repository as a childless leaf of the registries tree. Its row opens
 * a logs panel that the node owns. That panel is created once per node, so every descriptor and
 * every content binding hands out the same component.
 */
package com.intellij.docker.view.registry.node

import com.intellij.docker.agent.registry.model.DockerRegistry
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.registry.node.presentation.DockerRegistryTagInterface
import com.intellij.docker.view.details.DockerLogsPanel
import com.intellij.execution.services.ServiceViewDescriptor
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.rpc.ComponentDirectTransferId
import com.intellij.openapi.project.Project
import javax.swing.JComponent

/** A tag of a registry repository: a leaf whose panel shows the pulls of it. */
class DockerRegistryTagNode(
  override val configuration: DockerRegistryConfiguration,
  val tag: DockerRegistry.Tag,
) : DockerRegistryNodeBase(), DockerRegistryTagInterface {

  override val label: String = tag.name

  val panel: DockerLogsPanel = DockerLogsPanel()
  /**
   * Holds at most one live transfer of the panel, and each call of createContentBinding ends the
   * one handed out before.
   */
  private val binding = PanelBinding()

  fun createContentBinding(): ComponentDirectTransferId = binding.bind(panel.mainPanel)

  override fun getNodeViewDescriptor(project: Project): ServiceViewDescriptor = object : ServiceViewDescriptor {
    override fun getPresentation(): PresentationData = PresentationData(label, null, null, null)
    override fun getContentComponent(): JComponent = panel.mainPanel
  }

  /**
   * Walks from the tag up through its repository and namespace to the registry model it was loaded
   * from, and returns that model's id.
   */
  override fun getRegistryId(): String = tag.repository.namespace.registry.id
  override fun getNodeId(): String = tag.id
}
