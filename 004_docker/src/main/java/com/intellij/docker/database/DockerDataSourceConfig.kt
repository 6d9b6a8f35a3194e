package com.intellij.docker.database

/**
 * Configuration object for creating a data source from a running Docker container.
 *
 * @param address The network address of the container.
 * @param port The port exposed by the container for database access.
 * @param databaseType The known database type (e.g., Postgres, MySQL) used to determine driver and URL settings.
 * @param serviceName The name of the Docker Compose service.
 * @param credentials Optional credentials (username and password) if retrieved automatically.
 */
data class DockerDataSourceConfig(
  val address: String,
  val port: Int,
  val databaseType: DockerDatabaseType,
  val serviceName: String,
  val credentials: DockerDatabaseCredentials? = null,
)
