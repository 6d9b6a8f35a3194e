/*
 * Represents one repository under a namespace and serves as the contributor for its tag rows. When
 * the Services view asks for children, getServices blocks cancellably while the tags load in the
 * node's scope, under a progress titled with the repository's full path. Later calls reuse the
 * list already loaded. The repository's own row comes from getNodeViewDescriptor, and each tag row
 * comes from the tag node's descriptor.
 */
package com.intellij.docker.view.registry.node

import com.intellij.docker.agent.registry.model.DockerRegistry
import com.intellij.docker.agent.registry.model.getFullPath
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.registry.node.presentation.DockerRegistryRepositoryInterface
import com.intellij.docker.view.details.DockerLogsPanel
import com.intellij.execution.services.ServiceViewDescriptor
import com.intellij.execution.services.ServiceViewLazyContributor
import com.intellij.execution.services.ServiceViewProvidingContributor
import com.intellij.execution.services.SimpleServiceViewDescriptor
import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.rpc.ComponentDirectTransferId
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.util.SuspendingLazy
import com.intellij.util.suspendingLazy
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope

/** A repository of a registry namespace; its tags load once, on first request. Pulls of it print in its panel. */
class DockerRepositoryNode(
  override val configuration: DockerRegistryConfiguration,
  val repository: DockerRegistry.Repository,
  private val scope: CoroutineScope,
) : DockerRegistryNodeBase(),
    ServiceViewProvidingContributor<DockerRegistryNodeBase, DockerRepositoryNode>,
    ServiceViewLazyContributor,
    DockerRegistryRepositoryInterface {

  override val label: String = repository.name

  val panel: DockerLogsPanel = DockerLogsPanel()
  private val binding = PanelBinding()

  /**
   * Runs in the scope passed to the constructor, so cancelling that scope stops a load still in
   * progress. Every tag node shares this node's configuration.
   */
  private val myTags: SuspendingLazy<List<DockerRegistryTagNode>> = suspendingLazy(scope) {
    repository.getTags().map { DockerRegistryTagNode(configuration, it) }
  }

  suspend fun getTagNodes(): List<DockerRegistryTagNode> = myTags.getValue()

  /**
   * For callers that must not suspend: an empty list means the tags have not loaded yet, not that
   * the repository has none.
   */
  val tagNodesIfInitialized: List<DockerRegistryTagNode>
    get() = if (myTags.isInitialized()) myTags.getInitialized() else emptyList()

  /**
   * Each call rebinds the same panel and ends the transfer returned by the previous call.
   */
  fun createContentBinding(): ComponentDirectTransferId = binding.bind(panel.mainPanel)

  /**
   * Bridges the view's blocking request into the suspending load, running it with this node's
   * scope context.
   */
  override fun getServices(project: Project): List<DockerRegistryNodeBase> = runBlockingCancellable {
    tryGetNodesWithProgress(configuration, scope.coroutineContext, project,
                            DockerBundle.message("progress.title.loading.tags.for", getFullPath(repository))) { getTagNodes() }
  }

  override fun getNodeViewDescriptor(project: Project): ServiceViewDescriptor = object : ServiceViewDescriptor {
    override fun getPresentation(): PresentationData = PresentationData(label, null, AllIcons.Nodes.Folder, null)
    override fun getContentComponent(): JComponent = panel.mainPanel
  }

  /**
   * Children describe themselves, so a tag row shows just the tag name with no icon.
   */
  override fun getServiceDescriptor(project: Project, service: DockerRegistryNodeBase): ServiceViewDescriptor =
    service.getNodeViewDescriptor(project)

  override fun getViewDescriptor(project: Project): ServiceViewDescriptor = SimpleServiceViewDescriptor("Repository", null)

  override fun asService(): DockerRepositoryNode = this

  /**
   * Returns the id of the registry model the repository came from, reached through its namespace.
   */
  override fun getRegistryId(): String = repository.namespace.registry.id
  override fun getNodeId(): String = repository.id
}
