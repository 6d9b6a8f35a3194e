/*
 * Performs an image pull for a chosen Docker server as a suspend function on a coroutine scope,
 * reporting only failures. It awaits a connection from the project's runtimes manager, then
 * switches to the EDT to find the images group, select it and start the pull. The resulting stage
 * is awaited after leaving the EDT. Any exception along the way is captured by safeCatching and,
 * if it has a message, shown as an error balloon in the editor through the intention's
 * createErrorBalloon.
 */
package com.intellij.docker.image

import com.intellij.codeInsight.hint.HintUtil
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.agent.DockerRepoTag
import com.intellij.docker.agent.progress.DockerResponseItem
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.ui.utils.asNlsSafe
import com.intellij.docker.ui.utils.select
import com.intellij.docker.ui.utils.show
import com.intellij.docker.utils.findRuntimesGroup
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.util.io.await
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await as awaitStage
import kotlinx.coroutines.withContext

internal class DockerPullIntentionInvokeClosure2x1(
  private val project: Project,
  private val server: RemoteServer<DockerCloudConfiguration>,
  private val config: DockerRepoTag,
  private val intention: DockerPullIntention,
  private val editor: Editor,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val result = safeCatching {
      val connection = DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(server).await()
      // The group lookup, selection and pullImage call all run on the EDT. Only the returned stage
      // crosses back, and it is awaited outside that context.
      withContext<CompletionStage<List<DockerResponseItem.AuxDetail>>>(Dispatchers.EDT) {
        val manager = connection.context.runtimesManager
        val group = manager.findRuntimesGroup<DockerGroupRuntime.ImagesGroup>()
        if (group != null) {
          select(group)
          group.pullImage(config)
        }
        else {
          // A missing images group becomes a failed stage, so it takes the same error path as a
          // failed pull.
          CompletableFuture.failedStage(RuntimeException("Can't find images group"))
        }
      }.awaitStage()
    }

    // TODO we report failure only, what about the success?
    result.exceptionOrNull()?.let {
      // An exception with a null message produces no balloon at all.
      it.message?.let { message ->
        withContext(Dispatchers.EDT) {
          val errorComponent = HintUtil.createErrorLabel(message.asNlsSafe())
          val balloon = intention.createErrorBalloon(errorComponent)
          balloon.show(editor)
        }
      }
    }
  }
}
