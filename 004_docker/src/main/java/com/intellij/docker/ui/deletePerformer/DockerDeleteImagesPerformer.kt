/*
 * Deletes Docker images along with the containers that depend on them, working over image runtimes
 * that are assumed to share one agent context. A dependency graph is built from the runtimes'
 * agent applications, and each image or container node in it is deleted through a matching runtime
 * when one is found, otherwise through the node's own agent object. Volume nodes are left
 * untouched, and a single image runtime can also be deleted directly.
 */
package com.intellij.docker.ui.deletePerformer

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.delete.helper.DockerApplicationDependenciesGraph
import com.intellij.docker.agent.delete.helper.computeImageDependenciesGraph
import com.intellij.docker.runtimes.DockerContainerRuntime
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.utils.awaitOnIO
import kotlinx.coroutines.future.await

/**
 * Handles image deletion with dependent containers deletion.
 */
internal class DockerDeleteImagesPerformer(
  runtimes: List<DockerImageRuntime>,
) : DockerRuntimeAbstractDeletePerformer<DockerImageRuntime>(runtimes) {

  // Assuming all the runtimes come from the same agent.
  private val context = runtimes.first().context

  /**
   * Every runtime's agent application goes into one graph, computed against the agent of the first
   * runtime's context.
   */
  override suspend fun createGraph(): DockerApplicationDependenciesGraph<DockerAgentImage> {
    val agentApplications = runtimes.map { it.agentApplication }
    return agentApplications.computeImageDependenciesGraph(context.agent)
  }

  /**
   * A node is matched to a known runtime by id alone, and the cast of node.value in each fallback
   * expects an Image node to carry a DockerAgentImage and a Container node a DockerAgentContainer.
   */
  override suspend fun deleteNode(node: DockerApplicationDependenciesGraph.Node<*>) {
    when(node) {
      is DockerApplicationDependenciesGraph.Node.Image -> {
        // Checks the containers, images, networks and volumes maps in that order and takes the
        // first DockerImageRuntime whose id equals the node id, or null when none matches.
        val rt: DockerImageRuntime? =
          context.runtimesManager.containers.values.filterIsInstance<DockerImageRuntime>().firstOrNull { it.id == node.id }
          ?: context.runtimesManager.images.values.filterIsInstance<DockerImageRuntime>().firstOrNull { it.id == node.id }
          ?: context.runtimesManager.networks.values.filterIsInstance<DockerImageRuntime>().firstOrNull { it.id == node.id }
          ?: context.runtimesManager.volumes.values.filterIsInstance<DockerImageRuntime>().firstOrNull { it.id == node.id }

        // Fall back to the agent image when no runtime is known or its deletion yields nothing
        if (rt?.deleteImage()?.await() == null) {
          (node.value as DockerAgentImage).deleteImage().await()
        }
      }

      is DockerApplicationDependenciesGraph.Node.Container -> {
        // Same lookup order as for images, but keeps the first DockerContainerRuntime with a
        // matching id.
        val rt: DockerContainerRuntime? =
          context.runtimesManager.containers.values.filterIsInstance<DockerContainerRuntime>().firstOrNull { it.id == node.id }
          ?: context.runtimesManager.images.values.filterIsInstance<DockerContainerRuntime>().firstOrNull { it.id == node.id }
          ?: context.runtimesManager.networks.values.filterIsInstance<DockerContainerRuntime>().firstOrNull { it.id == node.id }
          ?: context.runtimesManager.volumes.values.filterIsInstance<DockerContainerRuntime>().firstOrNull { it.id == node.id }

        // Fall back to the agent container when no runtime is known or its deletion yields nothing
        if (rt?.deleteContainer()?.await() == null) {
          (node.value as DockerAgentContainer).deleteContainer().await()
        }
      }

      is DockerApplicationDependenciesGraph.Node.Volume -> Unit
    }
  }

  /**
   * Unlike deleteNode, which uses a plain await, this waits for the image deletion through
   * awaitOnIO.
   */
  override suspend fun deleteRuntime(runtime: DockerImageRuntime) {
    runtime.deleteImage().awaitOnIO()
  }
}
