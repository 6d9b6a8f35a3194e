/*
 * Fetches the agent's volumes and adds a runtime to myVolumes for each volume name not already
 * present; existing entries stay and none are removed.
 */
package com.intellij.docker

import com.intellij.docker.runtimes.DockerVolumeRuntimeImpl
import com.intellij.docker.utils.InternalUtilsGetOrEmptyArrayAndLogExceptionClosure

internal class DockerRuntimesManagerClosure4x8(
  private val manager: DockerRuntimesManager,
) : suspend () -> Unit {
  override suspend fun invoke() {
    // A failed fetch falls back to an empty array, so nothing is added.
    val volumes = manager.context.agent.obtainVolumes().onFailure(InternalUtilsGetOrEmptyArrayAndLogExceptionClosure(false, DockerRuntimesManager.logger)).getOrNull() ?: arrayOf()
    volumes.forEach { volume ->
      manager.myVolumes.computeIfAbsent(volume.volume.name) { DockerVolumeRuntimeImpl(manager.context, volume, manager.project) }
    }
  }
}
