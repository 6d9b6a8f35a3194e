package com.intellij.docker.agent.util

import com.intellij.docker.agent.DockerConnectionInfo

/** Reads the connection from shell export lines such as `docker-machine env` or `minikube docker-env` print. */
object ExportsListParser {
  /**
   * One pair of surrounding double quotes is dropped: `export A="x"` gives x. An unbalanced quote
   * stays part of the value.
   */
  private val exportLine = Regex("""^\s*export\s+([A-Za-z_][A-Za-z0-9_]*)=("?)(.*)\2\s*$""")

  /**
   * Gives DOCKER_HOST and DOCKER_CERT_PATH, or null when DOCKER_HOST is not exported; variables in
   * [ignoredVariables] and other lines are skipped.
   */
  @JvmStatic
  fun parseShellStyleExportsList(text: String, ignoredVariables: Set<String> = emptySet()): DockerConnectionInfo? {
    // When a name is exported twice, toMap keeps the last value.
    val variables = text.lines().mapNotNull { exportLine.find(it) }
      .map { it.groupValues[1] to it.groupValues[3] }
      .filter { it.first !in ignoredVariables }
      .toMap()
    val host = variables["DOCKER_HOST"] ?: return null
    return DockerConnectionInfo(host, variables["DOCKER_CERT_PATH"])
  }
}
