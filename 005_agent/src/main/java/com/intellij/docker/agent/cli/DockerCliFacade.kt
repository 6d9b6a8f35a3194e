package com.intellij.docker.agent.cli

/** The command-line tools of a connection: its docker CLI, any other tool, and the host's environment. */
interface DockerCliFacade {
  suspend fun docker(): DockerCli
  /**
   * Runs any executable by its path, apart from the docker CLI.
   */
  fun general(exePath: String): Cli
  suspend fun fetchHostEnvs(): Map<String, String>
}
