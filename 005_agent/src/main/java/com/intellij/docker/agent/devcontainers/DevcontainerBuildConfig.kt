/*
 * Holds a devcontainer build setup and turns its entrypoints into a shell override that runs each
 * in order, then execs any passed arguments, else idles until signalled.
 */
package com.intellij.docker.agent.devcontainers

import com.fasterxml.jackson.annotation.JsonIgnore

data class DevcontainerBuildConfig(
  val devcontainerJsonModel: DevcontainerJsonModel,
  val labels: Map<String, String> = emptyMap(),
  val entrypoints: List<String> = emptyList(),
  val overrideImage: Boolean = false,
) {
  @get:JsonIgnore
  val overrideCommand: List<String>?
    get() {
      if (entrypoints.isEmpty()) return null

      return mutableListOf<String>().apply {
        add("-c")

        val script = """echo Container started
          trap "exit 0" 15
          ${entrypoints.joinToString("\n")}
          exec "${'$'}@"
          while sleep 1 & wait $!; do :; done""".trimIndent()
        add(script)
        // Becomes $0 under -c, so later arguments reach "$@".
        add("-")
      }
    }
}
