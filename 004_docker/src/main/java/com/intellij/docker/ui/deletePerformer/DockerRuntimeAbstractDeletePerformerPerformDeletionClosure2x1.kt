/*
 * Suspending callback that deletes the queued dependency-graph nodes through the given performer
 * and ignores the scope it receives.
 */
package com.intellij.docker.ui.deletePerformer

import com.intellij.docker.agent.delete.helper.DockerApplicationDependenciesGraph

import kotlinx.coroutines.CoroutineScope

internal class DockerRuntimeAbstractDeletePerformerPerformDeletionClosure2x1(
  private val queue: List<DockerApplicationDependenciesGraph.Node<*>>,
  private val performer: DockerRuntimeAbstractDeletePerformer<*>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Nodes are deleted in list order, and each deleteNode call finishes before the next one
    // starts.
    queue.forEach { node -> performer.deleteNode(node) }
  }
}
