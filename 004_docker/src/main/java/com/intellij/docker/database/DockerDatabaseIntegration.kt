/*
 * Defines an extension point through which registered implementations create a database data
 * source for a project from a Docker container's connection settings.
 */
package com.intellij.docker.database

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface DockerDatabaseIntegration {
  fun createDatabaseDataSource(project: Project, config: DockerDataSourceConfig)

  companion object {
    // Implementations are registered and looked up under this extension point ID.
    val EP_NAME: ExtensionPointName<DockerDatabaseIntegration> =
      ExtensionPointName<DockerDatabaseIntegration>("com.intellij.docker.databaseIntegration")
  }
}
