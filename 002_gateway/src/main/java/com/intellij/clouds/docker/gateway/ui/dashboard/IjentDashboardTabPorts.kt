/*
 * Adds a dashboard tab that lists the devcontainer's forwarded ports. `createComponent` takes the
 * port model from the first project that has one. It returns null, so no tab is added, when no
 * project does. The IJent API, session and parent component are not used.
 */
package com.intellij.clouds.docker.gateway.ui.dashboard

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.docker.ijent.DevcontainerPortModel
import com.intellij.openapi.project.Project
import com.intellij.platform.ijent.IjentApi
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.community.ui.actions.dashboard.IjentDashboardTab
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import org.jetbrains.annotations.Nls
import javax.swing.JComponent

internal class IjentDashboardTabPorts : IjentDashboardTab {
  override val name: @Nls String
    get() = DockerGatewayBundle.message("devcontainer.dashboard.ports")

  override fun createComponent(projects: List<Project>, ijentApi: IjentApi<*>, ijentSession: IjentSession, parentComponent: JComponent?): JComponent? {
    val portModel = projects.firstNotNullOfOrNull { DevcontainerPortModel.getFrom(it) } ?: return null
    return panel {
      row {
        val table = createPortsTable(portModel)
        // `scrollCell` puts the table in a scroll pane, so the column headers show and long port
        // lists can scroll.
        scrollCell(table).align(Align.FILL)
      }
    }
  }
}
