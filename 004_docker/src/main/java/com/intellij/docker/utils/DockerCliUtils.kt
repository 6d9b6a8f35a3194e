package com.intellij.docker.utils

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.cli.model.DockerExecCommandCliBuilder
import com.intellij.docker.updateBinaryPaths as updateDockerBinaryPaths
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.PtyCommandLine
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import org.jetbrains.annotations.ApiStatus

/**
 * Blocking version of [buildCommandLine]
 */
@JvmOverloads
@ApiStatus.Internal
fun DockerExecCommandCliBuilder.buildCommandLineBlocking(
  config: DockerCloudConfiguration,
  updateBinaryPaths: Boolean = true
): GeneralCommandLine {
  // Blocks the calling thread until the suspend version finishes, staying cancellable through the
  // progress indicator.
  return runBlockingMaybeCancellable {
    buildCommandLine(config, updateBinaryPaths)
  }
}

@ApiStatus.Internal
suspend fun DockerExecCommandCliBuilder.buildCommandLine(
  config: DockerCloudConfiguration,
  updateBinaryPaths: Boolean = true
): GeneralCommandLine {
  // Refreshes the stored binary paths first so that dockerExePath is set before it is read.
  if (updateBinaryPaths) {
    config.updateDockerBinaryPaths()
  }

  // Fails with IllegalStateException when no Docker executable path is known, even after the
  // refresh.
  val result = PtyCommandLine(
    listOf(checkNotNull(config.dockerExePath) { "Docker exe should be specified" })
  )
  result.addParameter("exec")

  if (interactive) {
    result.addParameter("-i")
  }

  if (tty) {
    result.addParameter("-t")
  }

  if (workingDir != null) {
    result.addParameter("-w")
    result.addParameter(workingDir!!)
  }

  // options of "docker exec" must come before the container name
  // Each variable becomes the two arguments "-e" and "key=value", placed before the container
  // name as exec options.
  environment?.forEach { (key, value) ->
    result.addParameter("-e")
    result.addParameter("$key=$value")
  }

  result.addParameter(name)

  // Command arguments come last, for example exec -i -t -w /app -e A=1 box ls.
  command.forEach(result::addParameter)

  return result
}
