package com.intellij.docker.agent.delete.helper

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.util.normalizeImageId

/**
 * What deleting the [top] applications (of type [T]) drags along: each top node's children are the applications
 * that depend on it (the containers made from an image, the containers that mount a volume).
 */
class DockerApplicationDependenciesGraph<T>(val top: List<Node<T>>) {

  sealed class Node<T>(val id: String, val value: T, val name: String, val children: List<Node<*>>) {
    /**
     * The name is the first repo tag, else the id without "sha256:" and cut to 12 characters, e.g.
     * "sha256:0123456789abcdef…" gives "0123456789ab".
     */
    class Image(value: DockerAgentImage, children: List<Node<*>>) :
      Node<DockerAgentImage>(value.imageId, value, value.imageRepoTags.firstOrNull() ?: value.imageId.removePrefix("sha256:").take(12), children)

    class Container(value: DockerAgentContainer) :
      Node<DockerAgentContainer>(value.containerId, value, value.containerName?.removePrefix("/") ?: value.containerId.take(12), emptyList()) {
      /**
       * Read from the container's state on each call, not stored in the node.
       */
      val isRunning: Boolean get() = value.containerState.value.isRunning
      /**
       * Null for containers that carry no compose project label.
       */
      val composeProject: String? get() = value.containerLabels["com.docker.compose.project"]
    }

    class Volume(value: DockerAgentVolume, children: List<Node<*>>) :
      Node<DockerAgentVolume>(value.volume.name, value, value.volume.name, children)

    override fun toString(): String = name
  }
}

/** The top nodes that have dependants. */
fun getRoots(graph: DockerApplicationDependenciesGraph<*>): List<DockerApplicationDependenciesGraph.Node<*>> =
  graph.top.filter { it.children.isNotEmpty() }

/** The top nodes nothing depends on. */
fun getStandaloneNodes(graph: DockerApplicationDependenciesGraph<*>): List<DockerApplicationDependenciesGraph.Node<*>> =
  graph.top.filter { it.children.isEmpty() }

/** Images with the containers (of the [agent]'s current list) created from each. */
suspend fun List<DockerAgentImage>.computeImageDependenciesGraph(agent: DockerAgent): DockerApplicationDependenciesGraph<DockerAgentImage> {
  // If the container list cannot be obtained, the whole graph fails instead of showing images
  // without dependants.
  val containers = agent.obtainContainers().getOrThrow()
  // Both ids go through normalizeImageId before the comparison. An image with no matching
  // container ends up with no children and is counted as standalone.
  return DockerApplicationDependenciesGraph(map { image ->
    DockerApplicationDependenciesGraph.Node.Image(image, containers.filter { normalizeImageId(it.imageId) == normalizeImageId(image.imageId) }.map { DockerApplicationDependenciesGraph.Node.Container(it) })
  })
}

/** Volumes with the containers (of the [agent]'s current list) that mount each. */
suspend fun computeVolumeDependenciesGraph(volumes: List<DockerAgentVolume>, agent: DockerAgent): DockerApplicationDependenciesGraph<DockerAgentVolume> {
  val containers = agent.obtainContainers().getOrThrow()
  return DockerApplicationDependenciesGraph(volumes.map { volume ->
    val users = containers.filter { c -> c.container.mounts.orEmpty().any { it.name == volume.volume.name } }
    DockerApplicationDependenciesGraph.Node.Volume(volume, users.map { DockerApplicationDependenciesGraph.Node.Container(it) })
  })
}
