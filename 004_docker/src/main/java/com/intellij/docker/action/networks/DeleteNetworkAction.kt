/*
 * Deletes selected Docker networks. The action is visible only for a non-empty selection made up
 * entirely of networks, and enabled only when none of them is predefined. Each attached container
 * is disconnected before the network itself is removed.
 */
package com.intellij.docker.action.networks

import com.intellij.docker.action.DockerDeleteRuntimeActionBase
import com.intellij.docker.runtimes.DockerNetworkRuntime
import com.intellij.docker.runtimes.DockerRuntimeBase
import com.intellij.docker.utils.awaitOnIO
import com.intellij.openapi.actionSystem.AnActionEvent

class DeleteNetworkAction : DockerDeleteRuntimeActionBase() {
  override fun isVisible(e: AnActionEvent, runtimes: List<DockerRuntimeBase>): Boolean = runtimes.isNotEmpty() && runtimes.all { it is DockerNetworkRuntime }
  override fun isEnabled(e: AnActionEvent, runtimes: List<DockerRuntimeBase>): Boolean = runtimes.filterIsInstance<DockerNetworkRuntime>().all(::canDelete)

  override suspend fun performDelete(runtime: DockerRuntimeBase) {
    val network = runtime as? DockerNetworkRuntime ?: return
    // Disconnects one at a time, awaiting each on the IO side before the next, so that the delete
    // runs only after all of them.
    network.network.containers.keys.forEach { network.disconnectContainer(it).awaitOnIO() }
    network.deleteNetwork().awaitOnIO()
  }

  private fun canDelete(runtime: DockerNetworkRuntime) = !runtime.isPredefined
}
