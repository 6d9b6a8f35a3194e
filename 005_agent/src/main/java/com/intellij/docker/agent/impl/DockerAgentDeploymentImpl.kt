/*
 * Turns a deployment configuration into an image and, unless the configuration asks for the image
 * only, into a new container. deploy and deployAsync both go through one private deploy. It first
 * makes sure the implicitly required images are present. It then gets the image id, either by name
 * through ensureImage or from the image builder. After that it deals with any container of the
 * same name, builds a create command from the configured options, creates the container and starts
 * it when asked. Failures from engine calls and lookups propagate as exceptions, or as a failed
 * future from deployAsync.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.model.Link
import com.github.dockerjava.api.model.Ports
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentApplication
import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.DockerAgentDeployment
import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.agent.DockerAgentDeploymentConfig.PullImage
import com.intellij.docker.agent.DockerAgentPathMapper
import com.intellij.docker.agent.DockerRepoTag
import com.intellij.docker.agent.NoSuchImageException
import com.intellij.docker.agent.cli.model.DockerRunCliParser
import com.intellij.docker.agent.progress.DockerImageBuilder
import com.intellij.docker.agent.progress.DockerImageBuilderResult
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl
import com.intellij.docker.agent.util.execOnIO
import com.intellij.docker.agent.util.notNullizeHostConfig
import com.intellij.docker.agent.util.toClientBinding
import com.intellij.docker.agent.util.withEnv
import com.intellij.docker.agent.util.withVolumeBindings
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future

/**
 * Makes the image of the configuration (builds it, or finds and pulls it by name as the pull policy
 * says), then, unless only the image is wanted, replaces the container of the configured name by a
 * new one with the configured options and starts it.
 */
class DockerAgentDeploymentImpl(
  private val context: DockerAgentContext,
  override val config: DockerAgentDeploymentConfig,
  private val pathMapper: DockerAgentPathMapper,
) : DockerAgentDeployment {
  override val agent: DockerAgent get() = context.agent

  /**
   * Runs on the agent's scope with the IO dispatcher and leaves the container unstarted.
   */
  override fun deployAsync(imageBuilder: DockerImageBuilder<DockerImageBuilderResult>): CompletableFuture<DockerAgentApplication.ContainerUpdateResult> =
    agent.scope.future(Dispatchers.IO) { deploy(imageBuilder, start = false) }

  override suspend fun deploy(imageBuilder: DockerImageBuilder<DockerImageBuilderResult>): DockerAgentApplication.ContainerUpdateResult =
    deploy(imageBuilder, start = true)

  /** [start] false leaves the new container created only (its caller attaches to it before starting it, so no output is lost). */
  private suspend fun deploy(imageBuilder: DockerImageBuilder<DockerImageBuilderResult>, start: Boolean): DockerAgentApplication.ContainerUpdateResult {
    // These images are pulled only when missing, whatever the configured policy, and this happens
    // even for build-only configs.
    config.implicitlyRequiredImages.orEmpty().forEach { ensureImage(it, PullImage.MISSING) }
    val imageId = if (config.sourceType() == DockerAgentDeploymentConfig.IMAGE_SOURCE) {
      // Only the first tag is used; with no tags the call fails with an empty image name.
      val name = config.imageTags.firstOrNull() ?: throw NoSuchImageException("")
      ensureImage(name, config.pullImage)
    }
    else {
      imageBuilder.build().imageId
    }
    // The image lookup may fail or find nothing, and the result then carries no image.
    if (config.isBuildImageOnly) return DockerAgentApplication.ContainerUpdateResult(imageId, null, agent.findImageByIdOrTag(imageId).getOrNull())

    val client = context.client
    // A blank name counts as no name: no existing container is looked up and the engine picks a
    // name.
    val name = config.containerName?.takeIf { it.isNotBlank() }
    if (name != null) {
      // A failed lookup counts as no existing container.
      val existing = agent.findContainer(name).getOrNull()
      if (existing != null) {
        if (config.isKeepExistingContainer) return DockerAgentApplication.ContainerUpdateResult(imageId, existing)
        // The forced remove deletes the old container even while it runs, so the new container can
        // take its name.
        client.removeContainerCmd(existing.containerId).withForce(true).execOnIO()
      }
    }

    // One flag sets both tty and open stdin.
    val cmd = client.createContainerCmd(imageId).withTty(config.withTty()).withStdinOpen(config.withTty())
    if (name != null) cmd.withName(name)
    config.entrypoint?.let { cmd.withEntrypoint(*it) }
    config.command?.let { cmd.withCmd(*it) }
    config.envVars?.let { cmd.withEnv(*it) }
    // If label keys repeat, the last value wins, as with associate.
    config.labels?.let { labels -> cmd.withLabels(labels.associate { it.key to it.value }) }
    // Host paths go through the path mapper, and container paths are used as given.
    config.volumeBindings?.let { bindings ->
      cmd.withVolumeBindings(*bindings.map { DockerVolumeBindingImpl(it.containerPath, it.hostPath?.let(pathMapper::mapPath), it.isReadOnly) }.toTypedArray())
    }
    config.portBindings?.let { bindings ->
      val clientBindings = bindings.map { it.toClientBinding() }
      // Every published port is also exposed.
      cmd.withExposedPorts(clientBindings.map(com.github.dockerjava.api.model.PortBinding::getExposedPort))
      cmd.notNullizeHostConfig().withPortBindings(Ports(*clientBindings.toTypedArray()))
    }
    if (config.isPublishAllPorts) cmd.notNullizeHostConfig().withPublishAllPorts(true)
    // A blank alias falls back to the name, so a link db with alias "" becomes db:db.
    config.links?.let { links -> cmd.notNullizeHostConfig().withLinks(links.map { Link(it.name, it.alias.ifBlank { it.name }) }) }
    // Custom run options are parsed last, so their values are written after the ones set above.
    config.customRunOptions?.let { DockerRunCliParser().parse(cmd, it) }

    val containerId = cmd.execOnIO().id
    // Lookup by the new id; if it fails, an exception is thrown even though the container was
    // created.
    val container = agent.findContainer(containerId).getOrThrow()
    if (start) container.startContainer().await()
    return DockerAgentApplication.ContainerUpdateResult(imageId, container)
  }

  /** The id of the image by name, pulled first when the policy asks for it. */
  private suspend fun ensureImage(name: String, policy: PullImage): String {
    // A failed lookup throws, while an absent image gives null.
    val present = agent.findImageByIdOrTag(name).getOrThrow()
    // ALWAYS pulls even when the image is present, MISSING pulls only when it is absent, and any
    // other policy never pulls.
    if (policy == PullImage.ALWAYS || (present == null && policy == PullImage.MISSING)) {
      agent.asyncPullImage(DockerRepoTag.fromString(name).toAgentRepositoryConfig()).await()
    }
    else if (present != null) return present.imageId
    // This runs after a pull, or when no pull was made and the image is absent; an image still
    // missing throws NoSuchImageException with the name.
    return agent.findImageByIdOrTag(name).getOrThrow()?.imageId ?: throw NoSuchImageException(name)
  }
}
