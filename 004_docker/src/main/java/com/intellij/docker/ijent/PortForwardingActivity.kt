/*
 * On project startup, hands the opened project to the devcontainer port forwarder.
 */
package com.intellij.docker.ijent

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

internal class PortForwardingActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    DevcontainerIjentPortForwarder.forwardPorts(project)
  }
}
