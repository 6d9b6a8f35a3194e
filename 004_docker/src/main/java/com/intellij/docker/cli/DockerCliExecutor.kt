package com.intellij.docker.cli

import com.intellij.docker.DockerBinaryPathsProvider
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.createEnvVars
import com.intellij.docker.updateBinaryPaths

/**
 * The docker CLI of a connection: its executable, pointed at the connection's engine through the environment.
 */
class DockerCliExecutor private constructor(
  exe: String,
  envs: Map<String, String>,
  processCreator: (suspend (com.intellij.execution.configurations.GeneralCommandLine) -> Process)?,
  eelApiProvider: suspend () -> com.intellij.platform.eel.EelApi,
) : CliExecutor(exe, envs, processCreator, eelApiProvider), DockerCli {
  /**
   * The factories below are the only way to build an instance; the constructor is private.
   */
  companion object {
    suspend fun create(config: DockerCloudConfiguration): DockerCliExecutor {
      // Binary paths are refreshed first, so that a docker installed or moved since the last
      // lookup is found.
      config.updateBinaryPaths()
      // A null or blank path fails here with a clear message instead of later at process start.
      val exe = config.dockerExePath.takeUnless { it.isNullOrBlank() } ?: error("Docker exe path should be specified")
      // The environment from the connection hint is what points this CLI at the connection's
      // engine.
      return DockerCliExecutor(exe, createEnvVars(config.cliConnectionHint), config.cliProcessCreator, config.eelApiProvider)
    }

    /** The local docker CLI with the caller's environment (its default engine). */
    suspend fun createLocal(): DockerCliExecutor =
      DockerCliExecutor(DockerBinaryPathsProvider.getInstanceAsync().getLocalDockerPath(), emptyMap(), null, CliExecutorClosure())
  }
}
