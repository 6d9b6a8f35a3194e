/*
 * Deletes the selected runtimes after asking the user, with the dependency graph already built.
 * The graph's roots choose between a plain confirmation and a three-button choice. Deletion runs
 * on the IO dispatcher. For smart delete, the nodes left checked in the dialog are ordered
 * dependants-first and handed to a second closure, which deletes them.
 */
package com.intellij.docker.ui.deletePerformer

import com.intellij.docker.agent.delete.helper.DockerApplicationDependenciesGraph
import com.intellij.docker.agent.delete.helper.getRoots
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerRuntimeBase
import com.intellij.docker.ui.utils.DockerDeleteConfirmation
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * On the UI thread: without dependants a plain confirmation deletes the selected runtimes. With dependants the
 * user chooses: force delete (the selected runtimes only), smart delete (pick the dependants to delete along in
 * the tree dialog, dependants deleted before what they depend on), or cancel.
 */
internal class DockerRuntimeAbstractDeletePerformerPerformDeletionClosure2<R : DockerRuntimeBase>(
  private val graph: DockerApplicationDependenciesGraph<*>,
  private val performer: DockerRuntimeAbstractDeletePerformer<R>,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val roots = getRoots(graph)
    if (roots.isEmpty()) {
      if (DockerDeleteConfirmation.getUserConfirmation(performer.runtimes.size)) deleteRuntimes()
      return
    }
    // The buttons are indexed in array order: 0 is force, 1 is smart, 2 is cancel. Index 1 is the
    // default.
    val choice = Messages.showDialog(
      null,
      DockerBundle.message("DockerDeleteProvider.dependants.message", roots.joinToString { it.name }),
      DockerBundle.message("DockerDeleteProvider.confirmation.title"),
      arrayOf(performer.forceDeleteButtonText, performer.smartDeleteButtonText, performer.cancelButtonText),
      1, Messages.getWarningIcon())
    // Cancel, or any other result such as a closed dialog, matches no branch, so nothing is
    // deleted.
    when (choice) {
      0 -> deleteRuntimes()
      1 -> {
        val dialog = DockerRuntimeAbstractDeletePerformer.SmartDeleteDialog(graph)
        if (!dialog.showAndGet()) return
        val unchecked = dialog.getUncheckedElements()
        // Nodes the user unchecked are dropped by identity. A node reached from several tops is
        // kept once, at its first position, keyed by class and id.
        val queue = graph.top.flatMap { dependantsFirst(it) }.filter { node -> unchecked.none { it === node } }
          .distinctBy { it::class to it.id }
        withContext(Dispatchers.IO, DockerRuntimeAbstractDeletePerformerPerformDeletionClosure2x1(queue, performer))
      }
    }
  }

  private suspend fun deleteRuntimes() = withContext(Dispatchers.IO) {
    performer.runtimes.forEach { performer.deleteRuntime(it) }
  }

  /**
   * Children come before their parent. For example, top A with child B, whose child is C, gives
   * [C, B, A].
   */
  private fun dependantsFirst(node: DockerApplicationDependenciesGraph.Node<*>): List<DockerApplicationDependenciesGraph.Node<*>> =
    node.children.flatMap { dependantsFirst(it) } + node
}
