/*
 * Runs the saving of one layer file as a suspending body, handing the work to the nested closure
 * with the owner, node and project.
 */
package com.intellij.docker.view.details.image.layers

import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.CoroutineScope

// Saving the file, under a background progress
internal class DockerImageLayerDownloadNonOpenableFileActionPerformedClosure(
  private val project: Project,
  private val owner: DockerImageLayerDownloadNonOpenableFile,
  private val node: DockerImageLayerFileNodeWrapper,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The progress shows the file's name and lasts until the inner action returns.
    withBackgroundProgress(project, DockerBundle.message("DockerImageLayersTab.saving.file", node.name),
                           action = DockerImageLayerDownloadNonOpenableFileActionPerformedClosure1x1(owner, node, project))
  }
}
