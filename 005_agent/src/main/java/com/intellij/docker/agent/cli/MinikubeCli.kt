/*
 * Queries a minikube command-line tool for its Docker connection settings and its version, each
 * under a timeout. The version is taken from the first output line that starts with the version
 * prefix, with the rest of that line trimmed.
 */
package com.intellij.docker.agent.cli

import com.intellij.docker.agent.DockerConnectionInfo
import com.intellij.docker.agent.util.ExportsListParser
import com.intellij.docker.agent.util.Platform
import com.intellij.docker.agent.util.nullize
import kotlinx.coroutines.withTimeout

interface MinikubeCli : Cli {
  suspend fun dockerEnv(): DockerConnectionInfo? {
    // Parses shell-style export lines into connection info
    fun transform(result: List<String>) =
      ExportsListParser.parseShellStyleExportsList(result.joinToString("\n"), setOf("MINIKUBE_ACTIVE_DOCKERD"))

    // Windows gets a 90-second limit, other platforms 30 seconds.
    return if (Platform.isWindows()) {
      withTimeout(90_000, MinikubeCliDockerEnvClosure2(this))
    }
    else {
      withTimeout(30_000, MinikubeCliDockerEnvClosure3(this))
    }
  }

  suspend fun version(): String? {
    return withTimeout(30_000) {
      run("version") { result ->
        val versionPrefix = "minikube version:"
        result.find { it.startsWith(versionPrefix) }?.substringAfter(versionPrefix).nullize()?.trim()
      }
    }
  }
}
