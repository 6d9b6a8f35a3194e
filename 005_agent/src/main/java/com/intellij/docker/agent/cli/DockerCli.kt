package com.intellij.docker.agent.cli

/** The docker CLI of a connection. */
interface DockerCli : Cli {
  /** Whether the engine behind this CLI runs rootless; null when unknown. */
  suspend fun rootless(): Boolean? = null

  /** `docker exec -i [-u user] [-w dir] [-e K=V]... <container> <command>`, started without waiting. */
  suspend fun execInContainer(
    containerId: String,
    command: List<String>,
    envs: Map<String, String> = emptyMap(),
    user: String? = null,
    workDirectory: String? = null,
  ): AsyncCliProcess<ProcessResult> {
    val args = buildList {
      add("exec")
      add("-i")
      if (user != null) addAll(listOf("-u", user))
      if (workDirectory != null) addAll(listOf("-w", workDirectory))
      envs.forEach { (name, value) -> addAll(listOf("-e", "$name=$value")) }
      add(containerId)
      addAll(command)
    }
    return execAsyncWithResult(args)
  }
}
