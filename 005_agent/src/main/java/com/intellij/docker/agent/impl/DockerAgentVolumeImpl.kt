/*
 * Wraps one engine volume as an agent object keyed by its name, which is both its display name and
 * its unique name. Inspection and deletion address the engine by that name, and deletion runs as
 * an API task whose future completes when the removal returns.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.command.InspectVolumeResponse
import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.util.execOnIO
import java.util.concurrent.CompletableFuture

class DockerAgentVolumeImpl(context: DockerAgentContext, override val volume: InspectVolumeResponse) :
  DockerAgentApplicationBase(context), DockerAgentVolume {
  override val presentableName: String get() = volume.name
  override val uniqueName: String get() = volume.name

  override suspend fun callDockerJavaInspection(): Any = client.inspectVolumeCmd(volume.name).execOnIO()

  override fun deleteVolume(): CompletableFuture<Unit> = context.promiseApiTask(object : ApiTask.Computation<Unit> {
    override suspend fun run() {
      client.removeVolumeCmd(volume.name).execOnIO()
    }
  })
}
