/*
 * Offers a download action in the image layer file tree for a selected plain file with no preview
 * file. On click it launches a coroutine in the image's context, carrying the project, this action
 * and the node.
 */
package com.intellij.docker.view.details.image.layers

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.runtimes.launch
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * Save the content of non-openable file.
 */
class DockerImageLayerDownloadNonOpenableFile(
  private val tree: DockerImageLayerFilesTree,
  internal val image: DockerImageRuntime
) : DumbAwareAction(DockerBundle.messagePointer("action.Docker.ImageDownloadNonOpenableFile.text"), AllIcons.Actions.Download) {

  override fun update(e: AnActionEvent) {
    val node = tree.lastSelectedPathComponent as? DockerImageLayerFileNodeWrapper
    // Symlinks, directories and files that already have a preview file are excluded. An empty
    // selection, or a node that is not a file node, hides the action too.
    e.presentation.setEnabledAndVisible(node != null && node.info.link == null && !node.info.isDirectory && node.info.tempFileForPreviewPath == null)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Returns silently when no file node is selected or no project is available.
    val node = tree.lastSelectedPathComponent as? DockerImageLayerFileNodeWrapper ?: return
    val project = e.project ?: return
    image.context.launch(block = DockerImageLayerDownloadNonOpenableFileActionPerformedClosure(project, this, node))
  }
}
