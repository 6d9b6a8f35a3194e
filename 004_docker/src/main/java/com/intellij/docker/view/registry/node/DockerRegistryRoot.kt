package com.intellij.docker.view.registry.node

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.registry.model.DockerRegistry
import com.intellij.docker.agent.util.HttpRequestExecutor
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.registry.node.presentation.DockerRegistryRootInterface
import com.intellij.execution.services.ServiceViewDescriptor
import com.intellij.execution.services.ServiceViewLazyContributor
import com.intellij.execution.services.ServiceViewProvidingContributor
import com.intellij.execution.services.SimpleServiceViewDescriptor
import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.util.SuspendingLazy
import com.intellij.util.suspendingLazy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * A configured registry in the registries tree. Its registry model and namespace nodes live in a context that a
 * refresh replaces (the model gets a new id, the namespaces load again) and a disconnect ends.
 */
class DockerRegistryRoot(
  override val configuration: DockerRegistryConfiguration,
  private val registryFactory: (HttpRequestExecutor) -> DockerRegistry,
) : DockerRegistryNodeBase(),
    ServiceViewProvidingContributor<DockerRegistryNodeBase, DockerRegistryRoot>,
    ServiceViewLazyContributor,
    DockerRegistryRootInterface {

  /**
   * The model, the scope and the namespaces are swapped as one object. A reader of the context
   * therefore never pairs a new model with namespaces loaded by the old one.
   */
  class Context(val registry: DockerRegistry, val scope: CoroutineScope, val namespaces: SuspendingLazy<List<DockerNamespaceNode>>)

  /**
   * One executor lasts for the root's whole life. Every context's model, and every credentials
   * check, is built on it.
   */
  private val executor = HttpRequestExecutor()

  /**
   * Volatile so that a reader on any thread sees the context a refresh installed.
   */
  @Volatile
  var dockerRegistryRootContext: Context = createContext()
    private set

  private fun createContext(): Context {
    val registry = registryFactory(executor)
    // A supervisor scope: one failed load in it does not cancel its siblings, while cancelling the
    // scope ends them all.
    val scope = DockerMainCoroutineScopeHolder.getInstance().createChildScope(supervisor = true)
    // The namespace nodes are given this same scope. A refresh or a disconnect that cancels it
    // therefore reaches the nodes' work too.
    val namespaces = suspendingLazy(scope) { registry.getNamespaces().map { DockerNamespaceNode(configuration, it, scope) } }
    return Context(registry, scope, namespaces)
  }

  /**
   * Falls back to the address, then to an empty string when neither is set.
   */
  override val label: String
    get() = configuration.name ?: configuration.address ?: ""

  /**
   * The first call loads the namespaces. Later calls return the same list until a refresh swaps
   * the context.
   */
  suspend fun getNamespaceNodes(): List<DockerNamespaceNode> = dockerRegistryRootContext.namespaces.getValue()

  /** The namespaces loaded so far; empty until a load has finished. */
  val namespaceNodesIfInitialized: List<DockerNamespaceNode>
    get() = dockerRegistryRootContext.namespaces.let { if (it.isInitialized()) it.getInitialized() else emptyList() }

  /** Signs in to the registry with the given credentials through a model of its own; throws when that fails. */
  suspend fun checkCredentials(userdata: DockerRegistry.Userdata) {
    // A fresh model, so the check touches neither the current context's model nor its loaded
    // namespaces.
    registryFactory(executor).checkCredentials(userdata)
  }

  /** Drops everything loaded: the next look-up builds a new registry model and loads its namespaces again. */
  fun refresh() {
    // Keep the old context so it can be cancelled after the swap.
    val stale = dockerRegistryRootContext
    dockerRegistryRootContext = createContext()
    // The old scope is cancelled only after the new context is in place. A reader then never picks
    // up a context whose scope is already cancelled.
    stale.scope.cancel()
  }

  fun disconnect() {
    // The context stays in place with its scope cancelled. Only a refresh builds a new one.
    dockerRegistryRootContext.scope.cancel()
  }

  override fun getServices(project: Project): List<DockerRegistryNodeBase> = runBlockingCancellable {
    // The context is read once, so the scope and the namespaces come from the same context even if
    // a refresh runs meanwhile.
    val context = dockerRegistryRootContext
    tryGetNodesWithProgress(configuration, context.scope.coroutineContext, project,
                            DockerBundle.message("progress.title.loading.namespaces.for", label)) { context.namespaces.getValue() }
  }

  override fun getNodeViewDescriptor(project: Project): ServiceViewDescriptor =
    ServiceViewDescriptor { PresentationData(label, configuration.address, AllIcons.Nodes.Folder, null) }

  override fun getServiceDescriptor(project: Project, service: DockerRegistryNodeBase): ServiceViewDescriptor =
    service.getNodeViewDescriptor(project)

  override fun getViewDescriptor(project: Project): ServiceViewDescriptor = SimpleServiceViewDescriptor("Registry", null)

  override fun asService(): DockerRegistryRoot = this

  /**
   * This is the current model's id, so it changes whenever a refresh builds a new model.
   */
  override fun getRegistryId(): String = dockerRegistryRootContext.registry.id
  override fun getNodeId(): String = getRegistryId()
}
