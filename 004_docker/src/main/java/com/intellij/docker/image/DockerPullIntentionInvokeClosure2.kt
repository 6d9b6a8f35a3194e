/*
 * Two coroutine entry points of the pull intention. The closure class is launched with the
 * element, project, server, image reference, intention and editor it captured, and hands them all
 * to pullImageInBackground. pullImageTask runs inside the background progress and hands the same
 * values, without the element, to DockerPullIntentionInvokeClosure2x1, which performs the pull.
 */
package com.intellij.docker.image

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerRepoTag
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.CoroutineScope

/** Coroutine body of the pull intention: the pull, under a background progress. */
internal class DockerPullIntentionInvokeClosure2(
  private val element: PsiElement,
  private val project: Project,
  private val server: RemoteServer<DockerCloudConfiguration>,
  private val config: DockerRepoTag,
  private val intention: DockerPullIntention,
  private val editor: Editor,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    pullImageInBackground(element, project, server, config, intention, editor)
  }
}

/** The pull itself, run inside the background progress. */
internal suspend fun CoroutineScope.pullImageTask(
  project: Project,
  server: RemoteServer<DockerCloudConfiguration>,
  config: DockerRepoTag,
  intention: DockerPullIntention,
  editor: Editor,
) {
  // This is a direct suspending call, not a launch, so pullImageTask returns only when the pull
  // body has returned.
  DockerPullIntentionInvokeClosure2x1(project, server, config, intention, editor).invoke(this)
}
