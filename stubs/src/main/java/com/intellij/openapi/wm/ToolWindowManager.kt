// Stand-in for the IDE platform's ToolWindowManager: every tool window asked for exists (the console has no windows).
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

class ToolWindowManager private constructor(private val project: Project) {
  /**
   * Any id gives a window, whereas the platform returns null for an unregistered one.
   */
  fun getToolWindow(id: String?): ToolWindow? = id?.let {
    object : ToolWindow {
      override val id = it
      override val project = this@ToolWindowManager.project
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = ToolWindowManager(project)
  }
}
