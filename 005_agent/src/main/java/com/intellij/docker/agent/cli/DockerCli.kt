package com.intellij.docker.agent.cli

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.intellij.docker.agent.util.mapJsonTo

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
    return execAsyncRaw(args) { ProcessResult(it, emptyList(), emptyList()) }
  }

  /** `docker rmi <image>`: removes a tag, or the image when it is its last name; a failing command is an error. */
  suspend fun rmi(image: String) {
    execAsyncWithResult(listOf("rmi", image)).await().throwExceptionOnError()
  }

  /**
   * `docker login --username user --password-stdin address`, the password written to its input; a failing command is an
   * error carrying its output. Without a user name and password (anonymous access) there is nothing to sign in with,
   * and nothing runs.
   */
  suspend fun login(address: String, username: String?, password: String) {
    if (username.isNullOrEmpty() && password.isEmpty()) return
    val args = buildList {
      add("login")
      if (!username.isNullOrEmpty()) addAll(listOf("--username", username))
      addAll(listOf("--password-stdin", address))
    }
    val process = execAsyncWithResult(args)
    process.processInput.use { it.write(password.toByteArray()) }
    process.await().throwExceptionOnError()
  }

  /** `docker history` of an image, newest step first; a failing command is an error. */
  suspend fun history(imageId: String): List<DockerImageHistoryItem> {
    val result = execAsyncWithResult(listOf("history", "--no-trunc", "--format", "{{json .}}", imageId)).await()
    result.throwExceptionOnError()
    return result.stdOut.filter { it.isNotBlank() }.map { it.mapJsonTo<DockerImageHistoryItem>() }
  }

  /** `docker context ls`: the CLI's named contexts and the engine endpoint each points at. */
  suspend fun contextsLs(): List<Context> {
    val result = execAsyncWithResult(listOf("context", "ls", "--format", "{{json .}}")).await()
    result.throwExceptionOnError()
    return result.stdOut.filter { it.isNotBlank() }.map { it.mapJsonTo<Context>() }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  data class Context(
    @JsonProperty("Name") val name: String = "",
    @JsonProperty("DockerEndpoint") val dockerEndpoint: String = "",
  )

  companion object {
    /** Builds go through BuildKit. */
    @JvmField
    val ENABLE_BUILDKIT_ENV: Pair<String, String> = "DOCKER_BUILDKIT" to "1"

    /** No "what's next" hints after commands. */
    @JvmField
    val DISABLE_CLI_HINTS_ENV: Pair<String, String> = "DOCKER_CLI_HINTS" to "false"
  }
}

/** One step of `docker history`, newest first. */
@JsonIgnoreProperties(ignoreUnknown = true)
data class DockerImageHistoryItem(
  @JsonProperty("ID") val id: String = "",
  @JsonProperty("CreatedBy") val createdBy: String = "",
  @JsonProperty("Comment") val comment: String = "",
  @JsonProperty("CreatedAt") val createdAt: String = "",
  @JsonProperty("CreatedSince") val createdSince: String = "",
  @JsonProperty("Size") val size: String = "",
)

