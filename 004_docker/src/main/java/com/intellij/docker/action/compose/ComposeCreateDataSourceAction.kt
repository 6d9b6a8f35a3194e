package com.intellij.docker.action.compose

import com.intellij.docker.database.DockerCredentialExtractor
import com.intellij.docker.database.DockerDataSourceConfig
import com.intellij.docker.database.DockerDatabaseIntegration
import com.intellij.docker.database.DockerDatabaseTypes
import com.intellij.docker.runtimes.ComposeServiceRuntime

/**
 * Makes a database data source of a compose service whose image names a database: the type from the image, the address
 * and port where its first published port is reached, the user and password from its containers' environment. The
 * database plug-in (through [DockerDatabaseIntegration]) adds it to the project.
 */
internal class ComposeCreateDataSourceAction : ComposeServiceActionBase(false) {
  /**
   * Needs a registered database integration and a config that can be built.
   */
  override fun isEnabled(serviceRuntime: ComposeServiceRuntime): Boolean =
    super.isEnabled(serviceRuntime) && DockerDatabaseIntegration.EP_NAME.extensionList.isNotEmpty() && dataSourceConfig(serviceRuntime) != null

  override suspend fun doActionPerformed(serviceRuntime: ComposeServiceRuntime) {
    val config = dataSourceConfig(serviceRuntime) ?: return
    // Every registered integration gets the same config, so each may add its own data source.
    DockerDatabaseIntegration.EP_NAME.extensionList.forEach { it.createDatabaseDataSource(serviceRuntime.project, config) }
  }

  private fun dataSourceConfig(serviceRuntime: ComposeServiceRuntime): DockerDataSourceConfig? {
    // Only the first running container is used; with none running there is no data source.
    val container = serviceRuntime.containers.firstOrNull { it.isRunning }?.agentContainer?.container ?: return null
    val type = DockerDatabaseTypes.getDatabaseType(container.image) ?: return null
    // Unpublished ports are skipped; the first published one wins.
    val port = container.ports.firstOrNull { it.publicPort != null } ?: return null
    // A port published on all interfaces is reached on this machine
    val address = port.ip?.takeUnless { it.isBlank() || it == "0.0.0.0" || it == "::" } ?: "localhost"
    // publicPort was checked non-null in the filter above.
    return DockerDataSourceConfig(address, port.publicPort!!, type, serviceRuntime.serviceName,
                                  DockerCredentialExtractor.extractCredentials(serviceRuntime, type))
  }
}
