/*
 * Base for a Docker volume runtime that wraps the agent's inspected volume and takes the volume
 * name as its id. Assigning the attached containers switches the status between the plain volume
 * icon and an in-use icon. Subclasses supply deletion.
 */
package com.intellij.docker.runtimes

import com.github.dockerjava.api.command.InspectVolumeResponse
import com.intellij.docker.DockerIcons
import com.intellij.docker.DockerStatus
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.runtimes.presentation.DockerVolumeRuntimePresentationInterface
import com.intellij.docker.utils.isInUse
import com.intellij.docker.view.details.volume.DockerVolumeDetailsProvider
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture

abstract class DockerVolumeRuntime(context: DockerRuntimeContext,
                                   override val agentApplication: DockerAgentVolume,
                                   project: Project)
  : DockerPhysicalRuntime<DockerAgentVolume>(context, project), DockerVolumeRuntimePresentationInterface {

  companion object {

    private val IS_IN_USE_STATUS = DockerStatus.create(AllIcons.Debugger.Db_db_object) { "" }
    private val DEFAULT_STATUS = DockerStatus.create(DockerIcons.Volume) { "" }
  }

  init {
    // Starts with the plain status until attached containers are assigned.
    runtimeStatusState.value = DEFAULT_STATUS
  }

  override val detailsProvider: DockerRuntimeDetailsProvider = DockerVolumeDetailsProvider(this)

  /**
   * Null until assigned; volatile so a write from one thread is visible to readers on others.
   */
  @Volatile
  var attachedContainers: List<DockerContainerRuntime>? = null
    internal set(value) {
      field = value
      // The field is stored first, so the in-use check runs after the new list is in place.
      runtimeStatusState.value = if (this.isInUse()) IS_IN_USE_STATUS else DEFAULT_STATUS
    }

  val volume: InspectVolumeResponse
    get() = agentApplication.volume

  override val id: String
    get() = volume.name

  abstract fun deleteVolume(): CompletableFuture<Unit>

}
