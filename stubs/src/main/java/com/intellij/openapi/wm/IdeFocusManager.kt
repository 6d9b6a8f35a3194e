// Stand-in for the IDE platform's focus manager: headless, so focus requests just ask Swing.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.awt.Component

open class IdeFocusManager {
  open fun requestFocus(c: Component, forced: Boolean) {
    c.requestFocus()
  }

  open fun requestFocusInProject(c: Component, project: Project?) {
    c.requestFocus()
  }

  /**
   * Runs now, not when focus settles.
   */
  open fun doWhenFocusSettlesDown(runnable: Runnable) = runnable.run()

  companion object {
    private val INSTANCE = IdeFocusManager()

    @JvmStatic
    fun getInstance(project: Project?): IdeFocusManager = INSTANCE

    @JvmStatic
    fun getGlobalInstance(): IdeFocusManager = INSTANCE
  }
}
