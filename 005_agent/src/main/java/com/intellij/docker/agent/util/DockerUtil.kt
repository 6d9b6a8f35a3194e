package com.intellij.docker.agent.util

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.model.HostConfig
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await
import org.slf4j.LoggerFactory

private const val SHA_PREFIX = "sha256:"

object DockerUtil {
  private const val SHORT_ID_LENGTH = 12

  /** The first 12 characters of an id, after its "sha256:" prefix if it has one (which is kept). */
  @JvmStatic
  fun shortedId(id: String): String {
    // "sha256:" followed by 64 hex digits gives "sha256:" plus the first 12 of them.
    val prefix = if (id.startsWith(SHA_PREFIX)) SHA_PREFIX else ""
    return prefix + id.removePrefix(prefix).take(SHORT_ID_LENGTH)
  }

  /** How long ago, for an age in seconds: "5 seconds", "3 minutes", "2 hours", "4 days", "6 weeks", "2 months", "3 years"; null for a negative age. */
  @JvmStatic
  fun formatDuration(seconds: Long): String? {
    if (seconds < 0) return null
    val (amount, unit) = when {
      seconds < 60 -> seconds to "second"
      seconds < 3600 -> seconds / 60 to "minute"
      seconds < 86400 -> seconds / 3600 to "hour"
      // Up to 13 days are shown as days, then weeks up to 8, months from 60 days up to 24, and
      // years from 730 days (2 years).
      seconds < 86400 * 14 -> seconds / 86400 to "day"
      seconds < 86400 * 60 -> seconds / (86400 * 7) to "week"
      seconds < 86400 * 730 -> seconds / (86400 * 30) to "month"
      else -> seconds / (86400 * 365) to "year"
    }
    // Singular only for exactly 1: "1 hour", but "0 seconds".
    return "$amount $unit" + if (amount == 1L) "" else "s"
  }
}

fun String.trimShaPrefix(): String = removePrefix(SHA_PREFIX)

/** A bare 64-hex image id gets the "sha256:" prefix image listings use; other ids are kept. */
fun normalizeImageId(id: String): String =
  if (!id.startsWith(SHA_PREFIX) && id.length == 64 && id.all { it in '0'..'9' || it in 'a'..'f' }) SHA_PREFIX + id else id

/** Waits for the future; a failure is logged and gives null. */
fun <T> CompletableFuture<T>.getOrNull(): T? =
  try {
    get()
  }
  catch (e: Exception) {
    LoggerFactory.getLogger(DockerUtil::class.java).warn("Task failed", e)
    null
  }

/** Creates an exec instance in the container and returns its id; this blocks until the engine answers. */
fun createExecCmd(
  container: DockerAgentContainer,
  attachStdin: Boolean = false,
  userName: String? = null,
  command: Array<out String>,
  workingDir: String? = null,
  envVars: List<String> = emptyList(),
  withPty: Boolean = attachStdin,
): String {
  val client: DockerClient = container.agent.dockerClient
  val cmd = client.execCreateCmd(container.containerId)
    .withCmd(*command)
    .withAttachStdin(attachStdin)
    .withAttachStdout(true)
    .withAttachStderr(true)
    .withTty(withPty)
  // A null or empty setting is not sent, leaving the engine's default.
  if (userName != null) cmd.withUser(userName)
  if (workingDir != null) cmd.withWorkingDir(workingDir)
  if (envVars.isNotEmpty()) cmd.withEnv(envVars)
  // use closes the command once exec has returned the id.
  return cmd.use { it.exec().id }
}

/**
 * Runs [block] with a running throw-away container of the image (kept alive by a long sleep) and
 * removes the container afterwards, whatever happens.
 */
suspend fun <T> DockerAgent.withTemporaryContainer(
  imageTag: String,
  hostConfigurator: HostConfig.() -> Unit,
  block: suspend (DockerAgentContainer) -> T,
): T {
  val hostConfig = HostConfig.newHostConfig().apply(hostConfigurator)
  // The sleep of 1,000,000 seconds (about 11.5 days) keeps the container running for block.
  val id = dockerClient.createContainerCmd(imageTag)
    .withEntrypoint("sleep")
    .withCmd("1000000")
    .withHostConfig(hostConfig)
    .execOnIO().id
  try {
    val container = findContainer(id).getOrThrow()
    container.startContainer().await()
    return block(container)
  }
  finally {
    // Forced removal also stops a running container and deletes its anonymous volumes, and runs
    // even when lookup or start fails.
    dockerClient.removeContainerCmd(id).withForce(true).withRemoveVolumes(true).execOnIO()
  }
}
