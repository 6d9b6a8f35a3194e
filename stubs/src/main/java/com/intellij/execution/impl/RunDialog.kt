// Stand-in for the IDE platform's run configuration dialog: the configuration's editor answered on the console, its
// check's message printed.
package com.intellij.execution.impl

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.execution.configurations.RuntimeConfigurationWarning
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import host.ConsoleForm
import host.ConsoleIO

object RunDialog {
  @JvmStatic
  fun editConfiguration(project: Project, settings: RunnerAndConfigurationSettings, title: String): Boolean {
    val configuration = settings.configuration
    @Suppress("UNCHECKED_CAST")
    val editor = configuration.configurationEditor as SettingsEditor<RunConfiguration>
    try {
      editor.resetFrom(configuration)
      while (true) {
        ConsoleIO.out.println("== $title: ${settings.name}")
        if (!ConsoleForm.fill(editor.component)) {
          ConsoleIO.out.println("Cancelled"); return false
        }
        try {
          editor.applyTo(configuration)
          host.ReadOnlyTexts.print(editor.component)
          configuration.checkConfiguration()
          RunManager.getInstance(project).fireRunConfigurationChanged(settings)
          ConsoleIO.out.println("Applied"); return true
        }
        catch (e: RuntimeConfigurationException) {
          ConsoleIO.out.println((if (e is RuntimeConfigurationWarning) "Warning: " else "Error: ") + e.message)
          val fix = e.quickFix
          if (fix != null && ConsoleIO.ask("Fix it? (y/n): ")?.startsWith("y") == true) {
            fix.run()
            editor.resetFrom(configuration)
            continue
          }
          if (e is RuntimeConfigurationWarning) {
            RunManager.getInstance(project).fireRunConfigurationChanged(settings)
            return true
          }
        }
        catch (e: ConfigurationException) {
          ConsoleIO.out.println("Error: ${e.message}")
        }
      }
    }
    finally {
      editor.dispose()
    }
  }
}
