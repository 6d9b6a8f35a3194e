/*
 * Wraps a docker-java image summary and its optional inspect result as an agent image, reading
 * environment, user, architecture and OS from the inspect data and falling back to empty or null
 * when it is absent. Pushing runs inside an ApiTask: the image is first tagged with the configured
 * repository and tag unless it already has that tag, then pushed with optional credentials.
 * Deletion is handed to a separate closure through the context's promise task.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.command.InspectImageResponse
import com.github.dockerjava.api.exception.NotFoundException
import com.github.dockerjava.api.model.Image
import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.DockerAgentProgressCallback
import com.intellij.docker.agent.DockerAgentRepositoryConfig
import com.intellij.docker.agent.OngoingProcess
import com.intellij.docker.agent.util.DockerUtil
import com.intellij.docker.agent.util.execOnIO
import com.intellij.docker.agent.util.nullize
import java.util.concurrent.CompletableFuture

class DockerAgentImageImpl(
  agentContext: DockerAgentContext, override val image: Image, imageInspect: InspectImageResponse?,
) : DockerAgentApplicationBase(agentContext), DockerAgentImage {
  /**
   * Each trimmed entry is split at its first '=', so "PATH=/a=b" maps PATH to "/a=b", an entry
   * without '=' maps to an empty value, and a repeated key keeps its last value.
   */
  override val env: Map<String, String> = imageInspect?.config?.env
                                            ?.map { it.trim() }
                                            ?.associate { it.substringBefore("=") to it.substringAfter("=", "") }
                                          ?: mapOf()

  override val user: String? = imageInspect?.config?.user

  override val arch: String? = imageInspect?.arch

  override val os: String? = imageInspect?.os

  override val presentableName: String?
    get() {
      // Repo digests are used only when the tags yield nothing.
      val repoTags = image.repoTags?.nullize() ?: image.repoDigests?.nullize() ?: emptyArray()
      if (repoTags.isNotEmpty() && repoTags.none { it.contains(NO_NAME_TAG) }) {
        return joinForPresentableName(repoTags)
      }

      return DockerUtil.shortedId(image.id)
    }

  override val uniqueName: String
    get() = imageId

  override val imageId: String get() = image.id

  override val imageRepoTags: Array<String> get() = image.repoTags ?: arrayOf()

  @Throws(NotFoundException::class)
  override suspend fun callDockerJavaInspection(): Any {
    return client.inspectImageCmd(imageId).execOnIO()
  }

  override suspend fun pushImage(
    config: DockerAgentRepositoryConfig,
    callback: DockerAgentProgressCallback,
  ): OngoingProcess =
    ApiTask(object : ApiTask.Computation<OngoingProcess> {
      override suspend fun run(): OngoingProcess {
        val name = config.qualifiedRepository
        val tag = config.tag

        // Matching uses the qualified tag, so an image already carrying it is pushed without
        // re-tagging.
        if (!hasImageTag(config)) {
          client.tagImageCmd(imageId, name, tag).execOnIO()
        }

        val cmd = client.pushImageCmd(name)
        config.authConfig?.apply {
          cmd.withAuthConfig(AuthConfigEx(this))
        }
        // Without a tag, only the repository name is given to the push command.
        if (tag != null) {
          cmd.withTag(tag)
        }
        // Progress from the push is passed to the caller's callback, labelled with the qualified
        // tag.
        return cmd.execOnIO(PushImageResultCallbackImpl(callback, config.getQualifiedTag()))
      }
    }).perform().getOrThrow()

  override fun deleteImage(): CompletableFuture<Unit> = context.promiseApiTask(DockerAgentImageImplDeleteImageClosure(this))

  private fun hasImageTag(config: DockerAgentRepositoryConfig): Boolean {
    return imageRepoTags.contains(config.getQualifiedTag())
  }

  companion object {
    private const val NO_NAME_TAG = "<none>"
  }
}
