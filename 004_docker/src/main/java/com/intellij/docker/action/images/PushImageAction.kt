/*
 * Pushes the selected image to a registry chosen in a dialog seeded with the image's presentable
 * name. It waits for the push to complete and then refreshes that registry, and a cancelled dialog
 * does nothing.
 */
package com.intellij.docker.action.images

import com.intellij.docker.registry.showPushImageDialog
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.utils.awaitOnIO
import com.intellij.docker.utils.refreshDockerRegistry
import com.intellij.openapi.actionSystem.AnActionEvent

internal class PushImageAction : ImageActionBase() {
  override suspend fun doPerformAction(e: AnActionEvent, runtime: DockerImageRuntime) {
    val project = e.project ?: return
    val pushImageModel = showPushImageDialog(runtime.presentableName, project) ?: return
    runtime.push(project, pushImageModel).awaitOnIO()
    refreshDockerRegistry(pushImageModel)
  }
}
