// Stand-in for the IDE platform's Project view: selecting a file prints it.
package com.intellij.ide.projectView

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class ProjectView {
  /**
   * Does nothing here; the platform switches the shown pane.
   */
  open fun changeView(viewId: String) {}

  open fun select(element: Any?, file: VirtualFile, requestFocus: Boolean) {
    host.ConsoleIO.out.println("[project view] ${file.path}")
  }

  companion object {
    private val INSTANCE = ProjectView()

    @JvmStatic
    fun getInstance(project: Project): ProjectView = INSTANCE
  }
}
