package com.intellij.docker.agent

import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.settings.DockerLabel
import com.intellij.docker.agent.settings.DockerLink
import com.intellij.docker.agent.settings.DockerPortBinding
import com.intellij.docker.agent.settings.DockerVolumeBinding
import java.io.File

/**
 * What a deployment makes: the image (built from a Dockerfile or found by name) and the container
 * run from it. Every setting has a default ("not set"), so a config names only what it needs.
 */
interface DockerAgentDeploymentConfig {
  enum class PullImage { ALWAYS, MISSING, NEVER }

  /** The Dockerfile (for a Dockerfile source), else the file the configuration came from. */
  val file: File? get() = null
  /**
   * By default the image is pulled only when it is missing.
   */
  val pullImage: PullImage get() = PullImage.MISSING
  /** For a Dockerfile source the tags to build; for an image source the image name first. */
  val imageTags: Array<String> get() = emptyArray()
  val containerName: String? get() = null
  /**
   * Null means no extra options.
   */
  val customRunOptions: Array<String>? get() = null
  val customBuildOptions: Array<String>? get() = null
  fun withTty(): Boolean = false
  val labels: Array<DockerLabel>? get() = null
  /** The name of the source type: [IMAGE_SOURCE] for an image by name; anything else builds the Dockerfile. */
  fun sourceType(): String = DOCKERFILE_SOURCE
  val isBuildImageOnly: Boolean get() = false
  val isKeepExistingContainer: Boolean get() = false
  val customContextFolder: File? get() = null
  val entrypoint: Array<String>? get() = null
  val command: Array<String>? get() = null
  val portBindings: Array<DockerPortBinding>? get() = null
  val publishAllPorts: Boolean? get() = null
  /**
   * Plain flag form; publishAllPorts keeps null for "not set".
   */
  val isPublishAllPorts: Boolean get() = false
  val links: Array<DockerLink>? get() = null
  val volumeBindings: Array<DockerVolumeBinding>? get() = null
  val envVars: Array<DockerEnvVar>? get() = null
  val buildArgs: Array<DockerEnvVar>? get() = null
  val implicitlyRequiredImages: Array<String>? get() = null

  companion object {
    /**
     * Compared against sourceType(); only this value selects an image by name.
     */
    const val IMAGE_SOURCE: String = "IMAGE"
    const val DOCKERFILE_SOURCE: String = "DOCKERFILE"
  }
}

/** Deployment configs the agent makes itself. */
sealed class DockerDeploymentConfig : DockerAgentDeploymentConfig {
  /** Only builds the image of a Dockerfile with the given tags. */
  class FromFile(
    override val file: File,
    private val tags: Array<String>,
    override val buildArgs: Array<DockerEnvVar>? = null,
    override val customBuildOptions: Array<String>? = null,
    override val customContextFolder: File? = null,
  ) : DockerDeploymentConfig() {
    override val imageTags: Array<String> get() = tags
    /**
     * Always build-only: no container is made from this config.
     */
    override val isBuildImageOnly: Boolean get() = true
  }
}
