// Stand-in for the IDE platform's CommonActionsManager: the common tree actions.
package com.intellij.ide

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.JComponent

class CommonActionsManager {
  /**
   * Ignores component and never consults canCollapse, unlike the platform's action.
   */
  fun createCollapseAllAction(expander: TreeExpander, component: JComponent?): AnAction = object : AnAction("Collapse All") {
    override fun actionPerformed(e: AnActionEvent) = expander.collapseAll()
  }

  companion object {
    private val INSTANCE = CommonActionsManager()

    @JvmStatic
    fun getInstance(): CommonActionsManager = INSTANCE
  }
}
