/*
 * Picks the Docker server that a registry operation uses, showing a dialog only when the choice is
 * not trivial.
 */
package com.intellij.docker.action.registry

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.showSelectDockerServerDialog
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer

/**
 * With exactly one server, that server is returned without a dialog. With none or several, the
 * dialog's result is returned instead.
 */
suspend fun selectRegistryServer(
  servers: List<RemoteServer<DockerCloudConfiguration>>,
  project: Project,
): RemoteServer<DockerCloudConfiguration>? =
  servers.singleOrNull() ?: showSelectDockerServerDialog(
    project,
    servers,
    DockerBundle.message("DockerRegistryServiceViewContributor.dialog.title"),
    DockerBundle.message("DockerRegistryServiceViewContributor.dialog.label"),
    DockerBundle.message("DockerRegistryServiceViewContributor.dialog.ok"),
  )
