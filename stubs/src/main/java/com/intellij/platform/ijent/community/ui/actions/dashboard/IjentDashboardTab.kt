// Stand-in for the host's agent dashboard tab extension point: each extension may add one tab.
package com.intellij.platform.ijent.community.ui.actions.dashboard

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.platform.ijent.IjentApi
import com.intellij.platform.ijent.IjentSession
import javax.swing.JComponent

interface IjentDashboardTab {
  val name: String

  fun createComponent(projects: List<Project>, ijentApi: IjentApi<*>, ijentSession: IjentSession, parentComponent: JComponent?): JComponent?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<IjentDashboardTab> = ExtensionPointName("com.intellij.ijent.dashboardTab")
  }
}
