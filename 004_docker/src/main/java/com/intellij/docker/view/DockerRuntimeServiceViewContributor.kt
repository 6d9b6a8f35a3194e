package com.intellij.docker.view

import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.runtimes.presentation.api.DockerParentRuntimePresentationInterface
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.execution.services.ServiceViewDescriptor
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.execution.services.ServiceViewProvidingContributor
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComponentContainer
import com.intellij.pom.Navigatable
import java.awt.event.MouseEvent
import javax.swing.JComponent

/** The Services view node of one runtime: its presentation, its details (the runtime's tabs) and its child nodes. */
open class DockerRuntimeServiceViewContributor(private val runtime: DockerRuntime) :
  ServiceViewProvidingContributor<DockerRuntimePresentationInterface, DockerRuntime>, ServiceViewDescriptor, ComponentContainer {

  override fun asService(): DockerRuntime = runtime

  override fun getViewDescriptor(project: Project): ServiceViewDescriptor = this

  override fun getServices(project: Project): List<DockerRuntimePresentationInterface> =
    when (runtime) {
      is DockerParentRuntimePresentationInterface -> runtime.children
      is com.intellij.docker.runtimes.DockerGroupRuntime<*> -> runtime.children.filterIsInstance<DockerRuntimePresentationInterface>()
      else -> emptyList()
    }

  override fun getServiceDescriptor(project: Project, service: DockerRuntimePresentationInterface): ServiceViewDescriptor =
    (service as? DockerRuntime)?.serviceViewContributor ?: object : ServiceViewDescriptor {
      override fun getPresentation(): PresentationData = service.getNodePresentation(ServiceViewItemState())
    }

  override fun getPresentation(): PresentationData = runtime.getNodePresentation(ServiceViewItemState())

  override fun getPresentation(state: ServiceViewItemState): PresentationData = runtime.getNodePresentation(state)

  override fun getContentComponent(): JComponent? = getComponent()

  /** The details shown for the node: the runtime's tab set. */
  override fun getComponent(): JComponent? = runtime.tabManager.contentManager.selectedContent?.component

  /** The node is selected: the tab its details show is refreshed as selected (a log tab attaches then). */
  override fun onNodeSelected(selectedServices: List<Any>) {
    runtime.tabManager.contentManager.selectedContent?.let(runtime.tabManager::selectContent)
  }

  override fun getPreferredFocusableComponent(): JComponent? = getComponent()

  override fun dispose() {}

  override fun handleDoubleClick(): Boolean = false

  /** Jump to Source on the node: the runtime's source (a compose service's declaration, a compose app's file). */
  override fun getNavigatable(): Navigatable? = runtime.computeNavigatable()

  open fun handleDoubleClick(event: MouseEvent): Boolean = handleDoubleClick()
}
