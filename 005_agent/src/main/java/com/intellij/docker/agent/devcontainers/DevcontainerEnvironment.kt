package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.remote.await
import com.intellij.docker.agent.remote.execCommand

/** How the user's environment is read in the container (devcontainer.json `userEnvProbe`). */
enum class UserEnvProbe(val shellFlags: List<String>) {
  /**
   * These flags go to /bin/sh before "-c env".
   */
  NONE(emptyList()), LOGIN_SHELL(listOf("-l")), INTERACTIVE_SHELL(listOf("-i")), LOGIN_INTERACTIVE_SHELL(listOf("-l", "-i"));

  companion object {
    /**
     * Any other value, including null, falls back to a login interactive shell.
     */
    fun of(value: String?): UserEnvProbe = when (value) {
      "none" -> NONE
      "loginShell" -> LOGIN_SHELL
      "interactiveShell" -> INTERACTIVE_SHELL
      else -> LOGIN_INTERACTIVE_SHELL
    }
  }
}

/** The user the IDE side works as: `remoteUser`, else `containerUser`; null leaves the container's default user. */
suspend fun Devcontainer.remoteUser(): String? = currentDynamicModel()?.let { it.remoteUser ?: it.containerUser }

/** `remoteEnv` of devcontainer.json (entries set to null are dropped); null when the model cannot be read. */
suspend fun Devcontainer.backendEnvs(): Map<String, String>? =
  currentDynamicModel()?.remoteEnv?.mapNotNull { (k, v) -> v?.let { k to it } }?.toMap()

/**
 * An unreadable model also gives the default LOGIN_INTERACTIVE_SHELL.
 */
suspend fun Devcontainer.userEnvProbe(): UserEnvProbe = UserEnvProbe.of(currentDynamicModel()?.userEnvProbe)

/**
 * The environment a shell of [user] gets in the container (read as [probe] says), with [userEnvs] on top.
 * If the probe fails, only [userEnvs].
 */
suspend fun Devcontainer.mergeWithUserEnv(userEnvs: Map<String, String>, user: String, probe: UserEnvProbe): Map<String, String> {
  // NONE runs nothing in the container.
  if (probe == UserEnvProbe.NONE) return userEnvs
  // An exception or a non-zero exit from the probe falls back to userEnvs alone.
  val result = runCatching { agentContainer.execCommand("/bin/sh", *probe.shellFlags.toTypedArray(), "-c", "env", user = user).await() }
                 .getOrNull()?.takeIf { it.exitCode == 0 } ?: return userEnvs
  // Each line is split at its first "=", e.g. "A=b=c" gives A to "b=c". Lines with no "=", or
  // starting with one, are skipped.
  val probed = result.stdOut.mapNotNull { line -> line.indexOf('=').takeIf { it > 0 }?.let { line.substring(0, it) to line.substring(it + 1) } }.toMap()
  // On a key clash, the value from userEnvs wins over the probed one.
  return probed + userEnvs
}

/** Whether this container was made as a dev container (it carries the dev container's workspace label). */
fun DockerAgentContainer.isDevcontainer(): Boolean = Devcontainer.asDevcontainer(this) != null
