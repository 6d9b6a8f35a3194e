/*
 * A service-view node for one registry namespace whose children are repository nodes, loaded once
 * on demand. Loading is held in a suspending lazy value bound to the node's scope. getServices
 * blocks cancellably and hands a closure over this node to tryGetNodesWithProgress.
 * getRepositoryNodes suspends on the same lazy value, getRepositoryNodesPromise wraps it in a
 * CompletableFuture, and repositoryNodesIfInitialized reads it without starting a load.
 */
package com.intellij.docker.view.registry.node

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.registry.model.DockerRegistry
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.registry.node.presentation.DockerRegistryNamespaceInterface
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
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
class DockerNamespaceNode(
    override val configuration: DockerRegistryConfiguration,
    val namespace: DockerRegistry.Namespace,
    private val scope: CoroutineScope,
) : DockerRegistryNodeBase(),
    ServiceViewProvidingContributor<DockerRegistryNodeBase, DockerNamespaceNode>,
    ServiceViewLazyContributor,
    DockerRegistryNamespaceInterface {

    override val label: String = namespace.label

    /**
     * Computed on first request and then reused; each child node gets this node's configuration
     * and scope.
     */
    private val myRepositories: SuspendingLazy<List<DockerRepositoryNode>> = suspendingLazy(scope) {
        namespace.getRepositories().map { DockerRepositoryNode(configuration, it, scope) }
    }

    override fun compareTo(other: DockerRegistryNodeBase): Int {
        return label.compareTo(other.label)
    }

    /**
     * Blocks the calling thread until loading ends, and the thread can still be cancelled; a
     * non-cancellation failure comes back as a list holding one Failed node.
     */
    override fun getServices(project: Project): List<DockerRegistryNodeBase> = runBlockingCancellable {
        val title = DockerBundle.message("progress.title.loading.repositories.for", label)
        tryGetNodesWithProgress(configuration, scope.coroutineContext, project, title,
            DockerNamespaceNodeGetServicesClosure1x1(this@DockerNamespaceNode))
    }

    suspend fun getRepositoryNodes(): List<DockerRepositoryNode> {
        return myRepositories.getValue()
    }

    /**
     * Never starts loading: it gives an empty list until the lazy value has been initialized, so
     * callers can't tell "not loaded" from "no repositories".
     */
    val repositoryNodesIfInitialized: List<DockerRepositoryNode> get() {
        return if (myRepositories.isInitialized()) {
            myRepositories.getInitialized()
        } else emptyList()
    }

    fun getRepositoryNodesPromise(): CompletableFuture<List<DockerRepositoryNode>> {
        // The future runs in the scope from DockerMainCoroutineScopeHolder, but the repository
        // list itself is still computed in this node's scope.
        return DockerMainCoroutineScopeHolder.getInstance().future {
            getRepositoryNodes()
        }
    }

    override fun getNodeViewDescriptor(project: Project): ServiceViewDescriptor {
        return DockerNamespaceNodeGetNodeViewDescriptorClosure(
            PresentationData(label, null, AllIcons.Debugger.Frame, null)
        )
    }

    override fun getServiceDescriptor(project: Project, service: DockerRegistryNodeBase): ServiceViewDescriptor {
        return service.getNodeViewDescriptor(project)
    }

    override fun getViewDescriptor(project: Project): ServiceViewDescriptor {
        return SimpleServiceViewDescriptor("Namespace", null)
    }

    override fun asService(): DockerNamespaceNode {
        return this
    }

    /**
     * Compares the same three fields that hashCode mixes, so equal nodes always hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DockerNamespaceNode) return false

        if (configuration != other.configuration) return false
        if (namespace != other.namespace) return false
        if (label != other.label) return false

        return true
    }

    /**
     * Uses the usual 31-multiplier fold over configuration, namespace and label, matching equals.
     */
    override fun hashCode(): Int {
        var result = configuration.hashCode()
        result = 31 * result + namespace.hashCode()
        result = 31 * result + label.hashCode()
        return result
    }

    /**
     * Both ids are read from the namespace, so two nodes over equal namespaces report the same
     * ids.
     */
    override fun getRegistryId(): String = namespace.registry.id
    override fun getNodeId(): String = namespace.id
}
