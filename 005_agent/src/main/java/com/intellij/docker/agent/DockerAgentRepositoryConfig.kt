package com.intellij.docker.agent

import com.github.dockerjava.api.command.PullImageCmd
import com.github.dockerjava.api.model.AuthConfig
import com.intellij.docker.agent.impl.AuthConfigEx

/**
 * A repository and tag to pull or push, with the credentials to use, if any.
 */
interface DockerAgentRepositoryConfig {
  val qualifiedRepository: String
  val tag: String?
  val authConfig: AuthConfig? get() = null
  val platform: String? get() = null
  /**
   * Defaults to null; when set, preparePullImageCmd pulls by it instead of the tag.
   */
  val digest: String? get() = null

  /** The repository with its tag, `latest` when none is given. */
  fun getQualifiedTag(): String = qualifiedRepository + ":" + (tag ?: "latest")
}

/** A repository config from its parts. */
@JvmOverloads
fun DockerAgentRepositoryConfig(qualifiedRepository: String, tag: String?, authConfig: AuthConfig? = null): DockerAgentRepositoryConfig {
  // The parameters are copied to locals because the object's properties have the same names and
  // would refer to themselves.
  val auth = authConfig
  val repository = qualifiedRepository
  val repositoryTag = tag
  return object : DockerAgentRepositoryConfig {
    override val qualifiedRepository: String = repository
    override val tag: String? = repositoryTag
    override val authConfig: AuthConfig? = auth
  }
}

/** A pull command for the repository and tag (latest when none is given). */
fun DockerAgent.preparePullImageCmd(config: DockerAgentRepositoryConfig): PullImageCmd {
  // A digest wins over the tag; with neither, "latest" is pulled.
  val cmd = dockerClient.pullImageCmd(config.qualifiedRepository).withTag(config.digest ?: config.tag ?: "latest")
  config.platform?.let { cmd.withPlatform(it) }
  // Platform and credentials are set only when the config has them.
  config.authConfig?.let { cmd.withAuthConfig(AuthConfigEx(it)) }
  return cmd
}
