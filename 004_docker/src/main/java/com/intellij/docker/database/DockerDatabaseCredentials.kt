package com.intellij.docker.database

/**
 * Represents authentication credentials for a database container.
 *
 * @property username The username used to authenticate with the database, or null if not defined.
 * @property password The password used to authenticate with the database, or null if not defined.
 */
interface DockerDatabaseCredentials {
  /**
   * Either value may be null on its own. Callers must handle a partial pair.
   */
  val username: String?
  val password: String?
}
