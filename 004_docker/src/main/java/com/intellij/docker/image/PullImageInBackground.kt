/*
 * Runs the pull task for a server and repo tag under a background progress indicator whose title
 * comes from the bundle, suspending until the task finishes.
 */
package com.intellij.docker.image

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerRepoTag
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.psi.PsiElement
import com.intellij.remoteServer.configuration.RemoteServer

internal suspend fun pullImageInBackground(
  element: PsiElement,
  project: Project,
  server: RemoteServer<DockerCloudConfiguration>,
  config: DockerRepoTag,
  intention: DockerPullIntention,
  editor: Editor,
) {
  val title = DockerBundle.message("DockerTargetPullImageStep.description")
  // The progress indicator is tied to the element's project, while the task itself receives the
  // separate project argument.
  withBackgroundProgress(element.project, title) { pullImageTask(project, server, config, intention, editor) }
}
