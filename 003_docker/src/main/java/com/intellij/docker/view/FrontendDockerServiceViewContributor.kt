/*
 * Feeds the Services view with the Docker front-end twins in split mode. The root contributor
 * starts the registry on first use and lists one node per connection. Each node wraps one
 * presentation: it lists its children's nodes, binds details while it is selected and offers
 * Delete for the selected twins. Nodes are cached on their presentation as user data, so tree
 * rebuilds after a reset reuse the same contributor and its details.
 */
package com.intellij.docker.view

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.FrontendDockerRuntimeRegistry
import com.intellij.docker.runtimes.presentation.DockerDetailsPresentation
import com.intellij.docker.runtimes.presentation.DockerRuntimePresentation
import com.intellij.docker.shouldEnableSplitDockerServiceView
import com.intellij.execution.services.ServiceViewContributor
import com.intellij.execution.services.ServiceViewDescriptor
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.execution.services.ServiceViewProvidingContributor
import com.intellij.ide.DeleteProvider
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import javax.swing.JComponent

/** The Docker part of the Services view in split mode: the connections' front-end twins; empty in the legacy mode. */
class FrontendDockerServiceViewContributor : ServiceViewContributor<FrontendDockerRuntimeServiceViewContributor> {
  override fun getViewDescriptor(project: Project): ServiceViewDescriptor = object : ServiceViewDescriptor {
    override fun getPresentation(): PresentationData = PresentationData().apply {
      presentableText = DockerBundle.message("DockerCloudType.presentable.name")
    }
  }

  override fun getServices(project: Project): List<FrontendDockerRuntimeServiceViewContributor> {
    // Outside split mode no nodes are returned and the registry is never started.
    if (!shouldEnableSplitDockerServiceView()) return emptyList()
    val registry = FrontendDockerRuntimeRegistry.getInstance(project)
    // Called on every getServices; after the first call, start returns at once.
    registry.start()
    return registry.servers.map { it.contributor }
  }

  override fun getServiceDescriptor(project: Project, service: FrontendDockerRuntimeServiceViewContributor): ServiceViewDescriptor = service
}

/** The node of one front-end twin: its presentation, its children, its details bound from the back end, and Delete. */
class FrontendDockerRuntimeServiceViewContributor(private val presentation: DockerRuntimePresentation) :
  ServiceViewProvidingContributor<FrontendDockerRuntimeServiceViewContributor, DockerRuntimePresentation>, ServiceViewDescriptor, UiDataProvider {

  /**
   * Built on first use and kept for the node's lifetime, so later selections bind the same details
   * again.
   */
  private val details by lazy { DockerDetailsPresentation(presentation, presentation.uniqueId, presentation.project) }

  override fun asService(): DockerRuntimePresentation = presentation

  override fun getViewDescriptor(project: Project): ServiceViewDescriptor = this

  override fun getServices(project: Project): List<FrontendDockerRuntimeServiceViewContributor> =
    presentation.children.filterIsInstance<DockerRuntimePresentation>().map { it.contributor }

  override fun getServiceDescriptor(project: Project, service: FrontendDockerRuntimeServiceViewContributor): ServiceViewDescriptor = service

  override fun getPresentation(): PresentationData = presentation.getNodePresentation(ServiceViewItemState())

  override fun getPresentation(state: ServiceViewItemState): PresentationData = presentation.getNodePresentation(state)

  /**
   * Binds each time the content is requested; onNodeUnselected unbinds it.
   */
  override fun getContentComponent(): JComponent = details.also { it.bind() }

  override fun onNodeUnselected() = details.unbind()

  override fun uiDataSnapshot(sink: DataSink) {
    sink[PlatformDataKeys.DELETE_ELEMENT_PROVIDER] = DeleteSelectedTwins
  }
}

/** Delete on the selected nodes: the back end deletes their runtimes, with its confirmation. */
private object DeleteSelectedTwins : DeleteProvider {
  /**
   * A missing selection yields an empty list, which leaves Delete disabled.
   */
  private fun twins(dataContext: DataContext) = PlatformCoreDataKeys.SELECTED_ITEMS.getData(dataContext).orEmpty().filterIsInstance<DockerRuntimePresentation>()

  override fun canDeleteElement(dataContext: DataContext): Boolean = twins(dataContext).isNotEmpty()

  override fun deleteElement(dataContext: DataContext) {
    val twins = twins(dataContext)
    // The project of the first twin stands for all of the selected twins.
    FrontendDockerRuntimeRegistry.getInstance(twins.first().project).delete(twins)
  }
}

private val CONTRIBUTOR = Key.create<FrontendDockerRuntimeServiceViewContributor>("docker.frontend.contributor")

/**
 * Gives each presentation one cached node, created and stored in its user data on first access.
 */
val DockerRuntimePresentation.contributor: FrontendDockerRuntimeServiceViewContributor
  get() = getUserData(CONTRIBUTOR) ?: FrontendDockerRuntimeServiceViewContributor(this).also { putUserData(CONTRIBUTOR, it) }
