/*
 * Action that expands every node of the given layer files tree through TreeUtil.expandAll when
 * triggered. As a DumbAwareAction it stays available during indexing, and it ignores the event.
 */
package com.intellij.docker.view.details.image.layers

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.util.ui.tree.TreeUtil
import javax.swing.Icon

internal class DockerImageLayersTabCompanionCreateFilesTreeForLambdaInlinedAddExtraActionDefaultClosure0x1(text: String, description: String?, icon: Icon, val tree: DockerImageLayerFilesTree) : DumbAwareAction(text, description, icon) {
  override fun actionPerformed(e: AnActionEvent) = TreeUtil.expandAll(tree)
}
