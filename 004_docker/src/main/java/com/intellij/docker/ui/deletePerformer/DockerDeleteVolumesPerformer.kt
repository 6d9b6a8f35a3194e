/*
 * Deletes the given Docker volumes by building a dependency graph from them and removing its
 * container and volume nodes, leaving images in place. Each node is matched to a known runtime by
 * id, with the node's agent object used when no runtime matches. All work uses the first runtime's
 * context.
 */
package com.intellij.docker.ui.deletePerformer

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.delete.helper.DockerApplicationDependenciesGraph
import com.intellij.docker.agent.delete.helper.computeVolumeDependenciesGraph
import com.intellij.docker.runtimes.DockerContainerRuntime
import com.intellij.docker.runtimes.DockerVolumeRuntime
import com.intellij.docker.utils.awaitOnIO
import kotlinx.coroutines.future.await

class DockerDeleteVolumesPerformer(runtimes: List<DockerVolumeRuntime>) :
  DockerRuntimeAbstractDeletePerformer<DockerVolumeRuntime>(runtimes) {
  /**
   * first() throws on an empty list, so at least one runtime is required.
   */
  private val context = runtimes.first().context

  override suspend fun deleteRuntime(runtime: DockerVolumeRuntime) = runtime.deleteVolume().awaitOnIO()

  override suspend fun deleteNode(node: DockerApplicationDependenciesGraph.Node<*>): Unit {
    return when (node) {
      is DockerApplicationDependenciesGraph.Node.Image -> Unit // we don't delete images
      is DockerApplicationDependenciesGraph.Node.Container -> {
        // Scans every runtime kind the manager holds for a container runtime whose id equals the
        // node's id.
        val containerRuntime = with(context.runtimesManager) {
          (containers.values + images.values + networks.values + volumes.values)
            .filterIsInstance<DockerContainerRuntime>()
            .find { it.id == node.id }
        }
        // With no matching runtime, the node's value is cast and deleted directly; the cast throws
        // on any other type.
        containerRuntime?.deleteContainer()?.await()
        ?: (node.value as DockerAgentContainer).deleteContainer().await()
      }
      is DockerApplicationDependenciesGraph.Node.Volume -> {
        // Same lookup as for containers, but keeps volume runtimes.
        val containerRuntime = with(context.runtimesManager) {
          (containers.values + images.values + networks.values + volumes.values)
            .filterIsInstance<DockerVolumeRuntime>()
            .find { it.id == node.id }
        }
        containerRuntime?.deleteVolume()?.await()
        ?: (node.value as DockerAgentVolume).deleteVolume().await()
      }
    }
  }

  override suspend fun createGraph(): DockerApplicationDependenciesGraph<DockerAgentVolume> {
    // The graph starts from the agent applications of the volumes passed to the constructor.
    return computeVolumeDependenciesGraph(runtimes.map { it.agentApplication }, context.agent)
  }
}
