package com.intellij.docker.agent.cli.model

/** What a `docker exec` command line is made of: the container, the command and the exec options. */
class DockerExecCommandCliBuilder(val name: String, val command: List<String>) {
  /**
   * All exec options start off or unset until a caller sets them.
   */
  var interactive: Boolean = false
  var tty: Boolean = false
  var workingDir: String? = null
  var environment: Map<String, String>? = null
}
