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
  result.addParameter(name)

  // Each variable becomes the two arguments "env" and "key=value", placed after the container
  // name, so the command runs through env.
  environment?.forEach { (key, value) ->
    result.addParameter("env")
    result.addParameter("$key=$value")
  }

  // Command arguments come last, for example exec -i -t -w /app box env A=1 ls.
  command.forEach(result::addParameter)

  return result
}
