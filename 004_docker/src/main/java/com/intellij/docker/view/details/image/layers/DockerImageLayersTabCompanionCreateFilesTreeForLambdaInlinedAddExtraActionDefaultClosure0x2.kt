/*
 * Action that folds the given layer files tree back up through TreeUtil.collapseAll when
 * triggered, undoing what the matching expand-all action opens. As a DumbAwareAction it stays
 * available during indexing, and it uses neither the event nor its data.
 */
package com.intellij.docker.view.details.image.layers

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.util.ui.tree.TreeUtil
import javax.swing.Icon

internal class DockerImageLayersTabCompanionCreateFilesTreeForLambdaInlinedAddExtraActionDefaultClosure0x2(text: String, description: String?, icon: Icon, val tree: DockerImageLayerFilesTree) : DumbAwareAction(text,
                                                                                                                                       description,
                                                                                                                                       icon) {
  override fun actionPerformed(e: AnActionEvent) = TreeUtil.collapseAll(tree, 0)
}
