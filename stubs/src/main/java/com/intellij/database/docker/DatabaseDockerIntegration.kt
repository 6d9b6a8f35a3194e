// Stand-in for the database plug-in's side of the Docker integration: it answers the Docker plug-in's
// com.intellij.docker.databaseIntegration extension point by adding a data source to the project (here kept in a list
// and printed on the console: name, driver, URL, user).
package com.intellij.database.docker

import com.intellij.docker.database.DockerDataSourceConfig
import com.intellij.docker.database.DockerDatabaseIntegration
import com.intellij.openapi.project.Project
import host.ConsoleIO
import java.util.concurrent.CopyOnWriteArrayList

class DatabaseDockerIntegration : DockerDatabaseIntegration {
  data class DataSource(val name: String, val driverId: String, val url: String, val user: String?, val password: String?)

  val dataSources = CopyOnWriteArrayList<DataSource>()

  override fun createDatabaseDataSource(project: Project, config: DockerDataSourceConfig) {
    val type = config.databaseType
    val source = DataSource(config.serviceName, type.driverId, type.urlTemplate(config.address, config.port),
                            config.credentials?.username, config.credentials?.password)
    dataSources += source
    ConsoleIO.out.println("Data source '${source.name}' (${type.driverName}) added: ${source.url}, user ${source.user}")
  }
}
