/*
 * A popup group with one toggle per sort order; each toggle reads and writes the tree's sortBy, so
 * the checked item follows the tree's current order.
 */
package com.intellij.docker.view.details.image.layers

import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.DumbAware

/** The sort orders of a layer's files tree, one checked. */
class DockerImageLayersSortByActionGroup(private val tree: DockerImageLayerFilesTree) :
  DefaultActionGroup(DockerBundle.messagePointer("DockerImageLayersTab.sort.by"), true) {
  init {
    // One toggle per enum entry, so a new SortBy value gets its own item, with a text key derived
    // from its name.
    DockerImageLayerFilesTree.SortBy.entries.forEach { add(SortByAction(it)) }
  }

  private inner class SortByAction(private val sortBy: DockerImageLayerFilesTree.SortBy) : ToggleAction(), DumbAware {
    init {
      // Example: SIZE gives the key DockerImageLayersTab.sort.by.size.
      templatePresentation.text = DockerBundle.message("DockerImageLayersTab.sort.by.${sortBy.name.lowercase()}")
    }

    override fun isSelected(e: AnActionEvent): Boolean = tree.sortBy == sortBy

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      // Unchecking the current order does nothing, so one order stays checked; assigning sortBy
      // re-sorts the tree and reloads its model.
      if (state) tree.sortBy = sortBy
    }

    /**
     * Update and toggling run on the UI thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
  }
}
