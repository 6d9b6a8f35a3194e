package com.intellij.docker.agent.cli.compose

import com.intellij.docker.agent.util.CommandLineData
import java.nio.file.Path

/**
 * Builds the arguments of one compose command (`up`, `down`, ...): global options, the command, its options, then
 * the services. The executable and, for Compose v2, the `compose` word in front are the caller's part, so the same
 * result serves `docker-compose <args>` (v1) and `docker compose <args>` (v2).
 */
abstract class AbstractDockerComposeCmdCliBuilder<T : AbstractDockerComposeCmdCliBuilder<T>>(private val command: String) {
  private val files = ArrayList<Path>()
  private var projectName: String? = null
  private val envFiles = ArrayList<String>()
  private val environment = LinkedHashMap<String, String>()
  protected val services: MutableList<String> = ArrayList()

  /**
   * T is the concrete builder, so the with* calls chain without casts.
   */
  @Suppress("UNCHECKED_CAST")
  protected val self: T get() = this as T

  /**
   * Files add up across calls; each becomes one -f, in the order given.
   */
  fun withFiles(files: Collection<Path>): T = self.also { this.files.addAll(files) }

  /** A blank name leaves the name to Compose (env, `.env` or folder). */
  fun withProjectName(projectName: String?): T = self.also { this.projectName = projectName?.takeIf { it.isNotBlank() } }

  fun withEnvFiles(envFiles: List<String>): T = self.also { this.envFiles.addAll(envFiles) }

  fun withEnvironment(environment: Map<String, String>?): T = self.also { environment?.let { this.environment.putAll(it) } }

  fun withServices(vararg services: String): T = self.also { this.services.addAll(services) }

  /**
   * Goes into the environment, not the arguments; a later DOCKER_HOST from withEnvironment
   * overwrites it, and this overwrites an earlier one.
   */
  fun withDockerHost(host: String): T = self.also { environment["DOCKER_HOST"] = host }

  fun withDockerCertPath(path: String): T = self.also { environment["DOCKER_CERT_PATH"] = path }

  fun withDockerTlsVerify(value: String): T = self.also { environment["DOCKER_TLS_VERIFY"] = value }

  /** Options that go before the command (`--profile`, `--compatibility`). */
  protected open fun addGlobalOptions(args: MutableList<String>) {}

  /** The command's own options, before the services. */
  protected abstract fun addCommandOptions(args: MutableList<String>)

  /** What follows the services (the command of `exec` and `run`). */
  protected open fun addTrailingArguments(args: MutableList<String>) {}

  fun build(): CommandLineData {
    val args = ArrayList<String>()
    // Files a.yml and b.yml with project p give "-f a.yml -f b.yml -p p", then global options,
    // then the command.
    files.forEach { args += listOf("-f", it.toString()) }
    projectName?.let { args += listOf("-p", it) }
    envFiles.forEach { args += listOf("--env-file", it) }
    addGlobalOptions(args)
    args += command
    addCommandOptions(args)
    // Services come after the command's options, and only trailing arguments follow them.
    args += services
    addTrailingArguments(args)
    return CommandLineData().addParameters(args).withEnvironment(environment)
  }
}
