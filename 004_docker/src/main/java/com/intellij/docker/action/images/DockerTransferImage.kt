/*
 * Copies a Docker image from one server to another by streaming a save of the image on the source
 * agent into a load on the target agent, then notifies the user. The target's connection is
 * fetched or opened through the runtimes manager before the save starts, and any failure is thrown
 * to the caller.
 */
package com.intellij.docker.action.images

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.util.execOnIO
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.ui.utils.dockerNotification
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.future.await

internal suspend fun transferImage(
  currentAgent: DockerAgent,
  project: Project,
  selectedServer: RemoteServer<DockerCloudConfiguration>,
  runtime: DockerImageRuntime,
  imageName: String,
  imageTag: String?,
  fullImageName: String,
  currentServer: RemoteServer<DockerCloudConfiguration>,
) {
  val selectedServerInstance = DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(selectedServer).await()
  val agent = selectedServerInstance.agent

  // The save stream from the source agent's client is handed directly to the target agent's load
  // on the next line.
  val stream = currentAgent.dockerClient.saveImageCmd(runtime.id).withName(imageName).withTag(imageTag).execOnIO()
  // getOrThrow turns a failed load into an exception, so the notification below appears only after
  // a successful load.
  agent.loadImage(stream).getOrThrow()
  dockerNotification(
    message = DockerBundle.message(
      "DockerTransferImageAction.notification",
      fullImageName,
      currentServer.name,
      selectedServer.name
    ),
    project = project
  )
}
