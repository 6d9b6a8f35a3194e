package com.intellij.docker.database

import com.intellij.docker.agent.util.getEnvVars
import com.intellij.docker.runtimes.ComposeServiceRuntime

/**
 * A utility class responsible for extracting database credentials (username and password)
 * from Docker container environment variables associated with a [ComposeServiceRuntime].
 *
 * Supports extraction based on common environment variable names defined in [DbAuthMetadata]
 * for each known [DockerDatabaseType].
 */
object DockerCredentialExtractor {

  /**
   * Extracts database credentials from the container runtime based on the database type.
   *
   * @param runtime The [ComposeServiceRuntime] representing the running database container(s).
   * @param dbType The database type (e.g. Postgres, MySQL), used to determine candidate environment variable names.
   * @return A [DockerDatabaseCredentials] instance if any credentials were found; otherwise null.
   */
  fun extractCredentials(
    runtime: ComposeServiceRuntime,
    dbType: DockerDatabaseType,
  ): DockerDatabaseCredentials? =
    runtime.containers
      .asSequence()
      .flatMap {
        // Containers without inspect info contribute no variables. When several containers define
        // the same name, associate keeps the value from the last one.
        it.agentContainer.info
          ?.getEnvVars()
          ?.asSequence()
          ?: emptySequence()
      }
      .associate { it.name to it.value }
      .let { findCredentials(envByName = it, dbType = dbType) }

  /**
   * Returns null for an empty map, and also when neither a username nor a password alias matches.
   */
  internal fun findCredentials(
    envByName: Map<String, String>,
    dbType: DockerDatabaseType,
  ): DockerDatabaseCredentials? =
    envByName
      .takeIf { it.isNotEmpty() }
      ?.let {
        // Each field is looked up on its own, so the result can carry a username with a null
        // password, or the reverse.
        object : DockerDatabaseCredentials {
          override val username = envByName.findFirst(names = dbType.authMetadata.userNameEnvNames)
          override val password = envByName.findFirst(names = dbType.authMetadata.passwordEnvNames)
        }.takeIf { it.username != null || it.password != null }
      }

  /**
   * The candidate order decides the winner, so earlier names in DbAuthMetadata take precedence.
   * Keys are compared case-insensitively, and the match is a linear scan over the entries.
   */
  private fun Map<String, String?>.findFirst(names: List<String>): String? =
    names.firstNotNullOfOrNull { candidate ->
      this.entries
        .firstOrNull { (key, _) -> key.equals(candidate, ignoreCase = true) }
        ?.value
    }
}
