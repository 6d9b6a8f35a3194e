// Stand-in for the IDE platform's settings dialog: the console host shows the page as a form on the console.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import host.ConsoleForm

open class ShowSettingsUtil {
  open fun editConfigurable(project: Project?, configurable: Configurable): Boolean = ConsoleForm.editConfigurable(configurable)

  /** [advancedInitialization] runs once the page is built and reset, before it is shown. */
  open fun editConfigurable(project: Project?, configurable: Configurable, advancedInitialization: Runnable): Boolean =
    ConsoleForm.editConfigurable(configurable, afterReset = advancedInitialization)

  open fun showSettingsDialog(project: Project?, configurableClass: Class<out Configurable>) {
    val container = project ?: com.intellij.openapi.application.ApplicationManager.getApplication()
    ConsoleForm.editConfigurable(container.instantiateClass(configurableClass, null))
  }

  /** The dialog opened on the page named [nameToSelect]: the console host names it (`settings <id>` opens a page). */
  open fun showSettingsDialog(project: Project?, nameToSelect: String) {
    host.ConsoleIO.out.println("[settings] $nameToSelect")
  }

  companion object {
    private val INSTANCE = ShowSettingsUtil()

    @JvmStatic
    fun getInstance(): ShowSettingsUtil = INSTANCE
  }
}
