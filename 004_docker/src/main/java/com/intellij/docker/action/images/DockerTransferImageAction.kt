/*
 * Transfers the selected image to another configured Docker server. It takes the image name and
 * optional tag from the image's presentable name and asks the user to pick a target from the other
 * servers. It then connects to the image's own server and hands off to transferImage. A missing
 * project or a cancelled dialog ends the action quietly, while connection or transfer errors are
 * logged as warnings and shown as an error notification.
 */
package com.intellij.docker.action.images

import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.ui.utils.dockerErrorNotification
import com.intellij.docker.ui.utils.showSelectDockerServerDialog
import com.intellij.docker.utils.getDockerServers
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.text.nullize
import kotlinx.coroutines.future.await

internal class DockerTransferImageAction : ImageActionBase() {
  override suspend fun doPerformAction(e: AnActionEvent, runtime: DockerImageRuntime) {
    val project = e.project ?: return
    // The presentable name may list several comma-separated names; the first one is transferred
    val fullImageName = runtime.presentableName.split(",").map { it.trim() }.first()
    // Splits at the tag's colon, so "nginx:latest" gives name "nginx" and tag "latest", and "host:5000/nginx" keeps its port.
    val tagStart = fullImageName.lastIndexOf(':').takeIf { it >= 0 && '/' !in fullImageName.substring(it) } ?: fullImageName.length
    val imageName = fullImageName.substring(0, tagStart)
    // With "redis" there is no tag colon, so tagStart is the full length, the rest is empty and
    // nullize gives null; "redis:7" gives tag "7".
    val imageTag = fullImageName.substring(tagStart).removePrefix(":").nullize(true)
    val currentServer = runtime.context.server
    // Only servers that are not equal to the image's own server are offered as targets.
    val otherServers = getDockerServers().filter { it != currentServer }

    val selectedServer = showSelectDockerServerDialog(
      project,
      otherServers,
      DockerBundle.message("action.Docker.RemoteServers.TransferImage.text"),
      DockerBundle.message("DockerTransferImageAction.command"),
      DockerBundle.message("DockerTransferImageAction.ok.text")
    ) ?: return

    // Both the source connection and the transfer run inside safeCatching, so a failure in either
    // reaches onFailure.
    safeCatching {
      val currentAgent = DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(currentServer).await().agent
      transferImage(currentAgent, project, selectedServer, runtime, imageName, imageTag, fullImageName, currentServer)
    }.onFailure {
      logger<DockerTransferImageAction>().warn(it)
      dockerErrorNotification(it, project)
    }
  }
}
