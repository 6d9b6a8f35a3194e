/*
 * An action tied to one layer files tree: update shows it only when the selection is a file node
 * with a preview copy, and performing it passes that node to the tree's open method.
 */
package com.intellij.docker.view.details.image.layers

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/** Opens the selected file of a layer in an editor; shown for files that have a preview copy. */
class DockerImageLayersOpenFileAction(
  private val tree: DockerImageLayerFilesTree,
  internal val image: DockerImageRuntime,
) : DumbAwareAction(DockerBundle.messagePointer("action.Docker.ImageOpenFile.text"), AllIcons.Actions.Preview) {
  override fun update(e: AnActionEvent) {
    val node = tree.lastSelectedPathComponent as? DockerImageLayerFileNodeWrapper
    // No selection, a node of another type or a file without a preview all hide the action rather
    // than disabling it.
    e.presentation.setEnabledAndVisible(node?.info?.tempFileForPreviewPath != null)
  }

  /**
   * Update runs on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * The selection is read again here, as it may have changed since the last update.
   */
  override fun actionPerformed(e: AnActionEvent) {
    (tree.lastSelectedPathComponent as? DockerImageLayerFileNodeWrapper)?.let { tree.open(it) }
  }
}
