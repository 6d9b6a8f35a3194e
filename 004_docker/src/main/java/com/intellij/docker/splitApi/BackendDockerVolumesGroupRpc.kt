/*
 * Creates a volume on request: it finds the project by id and looks up the runtime whose UUID is
 * groupId. It acts only when that runtime is a volumes group, and otherwise does nothing.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.runtimes.BackendDockerRuntimeRegistry
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import java.util.UUID

class BackendDockerVolumesGroupRpc : DockerVolumesGroupRpc {
  override suspend fun createVolume(groupId: String, projectId: ProjectId) {
    val project = projectId.findProjectOrNull()
    if (project != null) {
      // UUID.fromString throws IllegalArgumentException when groupId is malformed.
      BackendDockerRuntimeRegistry.getInstance(project).getRuntime(UUID.fromString(groupId)).let { volumeGroup: DockerRuntime? ->
        val actualNode = volumeGroup as? DockerGroupRuntime.VolumesGroup
        if (actualNode != null) {
          actualNode.createVolume()
        }
      }
    }
  }
}
