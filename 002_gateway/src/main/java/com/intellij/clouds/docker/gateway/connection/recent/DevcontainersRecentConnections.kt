package com.intellij.clouds.docker.gateway.connection.recent

import com.intellij.openapi.project.Project
import com.jetbrains.gateway.api.GatewayRecentConnections
import java.awt.Component

/** The connector's tab of recent dev container connections; [setContentCallback] replaces the tab's content. */
class DevcontainersRecentConnections(private val project: Project?, private val setContentCallback: (Component) -> Unit) : GatewayRecentConnections
