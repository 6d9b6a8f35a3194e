package com.intellij.docker.database

/**
 * Defines typical environment variable aliases used to store database credentials
 * for a given [DockerDatabaseType].
 *
 * For example, Postgres containers may define credentials using either `POSTGRES_PASSWORD`
 * or `DB_PASSWORD`.
 *
 * @property userNameEnvNames List of potential environment variable names for the username.
 * @property passwordEnvNames List of potential environment variable names for the password.
 */
data class DbAuthMetadata(
  val userNameEnvNames: List<String> = listOf(
    "DB_USERNAME", "DB_USER", "DATABASE_USERNAME", "DATABASE_USER",
    "POSTGRES_USER", "MYSQL_USER", "MONGO_INITDB_ROOT_USERNAME", "REDIS_USERNAME",
    "USERNAME", "USER"
  ),
  val passwordEnvNames: List<String> = listOf(
    "DB_PASSWORD", "DB_PASS", "DATABASE_PASSWORD", "DATABASE_PASS",
    "POSTGRES_PASSWORD", "MYSQL_PASSWORD", "MYSQL_ROOT_PASSWORD",
    "MONGO_INITDB_ROOT_PASSWORD", "REDIS_PASSWORD",
    "PASSWORD", "PASS"
  )
)
