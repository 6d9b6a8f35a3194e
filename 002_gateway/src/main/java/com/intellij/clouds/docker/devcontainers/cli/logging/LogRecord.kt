package com.intellij.clouds.docker.devcontainers.cli.logging

/** A log line of the dev containers CLI, as it reports it to the IDE. */
data class LogRecord(val level: Level, val message: String, val stackTrace: String? = null) {
  /**
   * The levels are declared from the most severe to the least.
   */
  enum class Level { ERROR, WARN, INFO, DEBUG, TRACE }
}
