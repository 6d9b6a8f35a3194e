/*
 * Presents a project's Docker volumes group, naming it from the resource bundle and handing volume
 * creation to DockerVolumesGroupRpc.
 */
package com.intellij.docker.runtimes.presentation

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.splitApi.DockerVolumesGroupRpc
import com.intellij.openapi.project.Project
import com.intellij.platform.project.projectId
import java.util.UUID

class VolumesGroupRuntimePresentation(override val uniqueId: UUID, override val project: Project) : DockerRuntimePresentation(),
                                                                                                    DockerVolumesGroupRuntimePresentationInterface {
  override val presentableName: String
    get() = DockerBundle.message("DockerGroupRuntime.VolumesGroup.groupName")

  /**
   * The UUID travels as a string with the project id, and the result is whatever the RPC call
   * returns.
   */
  override suspend fun createVolume() = DockerVolumesGroupRpc.getInstance().createVolume(uniqueId.toString(), project.projectId())
}
