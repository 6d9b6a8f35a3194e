package com.intellij.docker.database

/**
 * Represents a recognized database type within a Docker environment.
 *
 * This model holds metadata for supported database engines, allowing
 * consistent configuration and integration across different components.
 *
 * @param driverName A human-readable name of the database driver (e.g., "PostgreSQL", "MySQL").
 * @param driverId A unique identifier used internally or by integrations (e.g., "postgres", "mysql").
 * @param authMetadata Credential-related environment variable aliases used to detect authentication values
 *                     from running Docker containers (default support for common variables).
 * @param urlTemplate A function that generates a JDBC-style URL using host and port.
 */
data class DockerDatabaseType(
  val driverName: String,
  val driverId: String,
  val authMetadata: DbAuthMetadata = DbAuthMetadata(),
  val urlTemplate: (host: String, port: Int) -> String,
)
