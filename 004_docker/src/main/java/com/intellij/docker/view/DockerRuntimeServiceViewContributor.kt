package com.intellij.docker.view

import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.runtimes.presentation.api.DockerParentRuntimePresentationInterface
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.docker.splitApi.BackendDockerRuntimeDeleteProvider
import com.intellij.execution.services.ServiceViewDescriptor
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.execution.services.ServiceViewProvidingContributor
import com.intellij.ide.DeleteProvider
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComponentContainer
import com.intellij.pom.Navigatable
import java.awt.event.MouseEvent
import javax.swing.JComponent

/** The Services view node of one runtime: its presentation, its details (the runtime's tabs), its child nodes and Delete. */
open class DockerRuntimeServiceViewContributor(private val runtime: DockerRuntime) :
  ServiceViewProvidingContributor<DockerRuntimePresentationInterface, DockerRuntime>, ServiceViewDescriptor, ComponentContainer, UiDataProvider {

  override fun asService(): DockerRuntime = runtime

  override fun getViewDescriptor(project: Project): ServiceViewDescriptor = this

  /**
   * A runtime that is both a parent presentation and a group takes the first branch. A group keeps
   * only children that have a presentation, and any other runtime has no child nodes.
   */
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

  /**
   * Without a state, the node is presented with a default ServiceViewItemState.
   */
  override fun getPresentation(): PresentationData = runtime.getNodePresentation(ServiceViewItemState())

  override fun getPresentation(state: ServiceViewItemState): PresentationData = runtime.getNodePresentation(state)

  override fun getContentComponent(): JComponent? = getComponent()

  /** The details shown for the node: the runtime's tab set. */
  override fun getComponent(): JComponent? = runtime.tabManager.contentManager.selectedContent?.component

  /** The node is selected: the tab its details show is refreshed as selected (a log tab attaches then). */
  override fun onNodeSelected(selectedServices: List<Any>) {
    // The tab that is already selected is selected again rather than replaced.
    runtime.tabManager.contentManager.selectedContent?.let(runtime.tabManager::selectContent)
  }

  override fun uiDataSnapshot(sink: DataSink) {
    // Every node hands out the same provider, which reads the selection from the data context.
    sink[PlatformDataKeys.DELETE_ELEMENT_PROVIDER] = DeleteSelectedRuntimes
  }

  override fun getPreferredFocusableComponent(): JComponent? = getComponent()

  override fun dispose() {}

  /**
   * False leaves a double click to the Services view's default handling.
   */
  override fun handleDoubleClick(): Boolean = false

  /** Jump to Source on the node: the runtime's source (a compose service's declaration, a compose app's file). */
  override fun getNavigatable(): Navigatable? = runtime.computeNavigatable()

  /**
   * Subclasses override this to act on the mouse event; by default the event is ignored.
   */
  open fun handleDoubleClick(event: MouseEvent): Boolean = handleDoubleClick()
}

/** Delete on the selected nodes: their runtimes are deleted as one kind, with its confirmation (dependants offered). */
private object DeleteSelectedRuntimes : DeleteProvider {
  /**
   * Selected items that aren't runtimes are ignored.
   */
  private fun runtimes(dataContext: DataContext) = PlatformCoreDataKeys.SELECTED_ITEMS.getData(dataContext).orEmpty().filterIsInstance<DockerRuntime>()

  // a group node (Containers, Images, ...) is not deleted
  override fun canDeleteElement(dataContext: DataContext): Boolean =
    runtimes(dataContext).let { it.isNotEmpty() && it.none { runtime -> runtime is DockerGroupRuntime<*> } }

  override fun deleteElement(dataContext: DataContext) {
    // Without a project in the context, nothing is deleted.
    val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
    BackendDockerRuntimeDeleteProvider.deleteRuntimeById(project, runtimes(dataContext))
  }
}
