/*
 * Wraps one agent-side Docker image as a dashboard runtime. The id, the `Image` and the repository
 * tags are read live from the current `agentApplication`, so they always describe the most
 * recently assigned agent image. Each assignment to `agentApplication` recomputes the runtime
 * status, and `init` does the same for the constructor value. The status text joins the image age
 * and size. Subclasses provide deletion and pushing as futures.
 */
package com.intellij.docker.runtimes

import com.github.dockerjava.api.model.Image
import com.intellij.docker.DockerIcons
import com.intellij.docker.DockerStatus
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.progress.DockerProgressDetailsFormat
import com.intellij.docker.agent.util.DockerUtil
import com.intellij.docker.registry.DockerRepositoryModel
import com.intellij.docker.runtimes.presentation.DockerImageRuntimePresentationInterface
import com.intellij.docker.view.details.image.DockerImageDetailsProvider
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture

abstract class DockerImageRuntime(
  context: DockerRuntimeContext,
  agentImage: DockerAgentImage,
  project: Project,
) : DockerPhysicalRuntime<DockerAgentImage>(context, project), DockerImageRuntimePresentationInterface {
  /**
   * Computed on every read, so the id changes once `agentApplication` is replaced.
   */
  override val id: String
    get() = agentApplication.imageId

  /**
   * Volatile, so a replacement made on one thread is visible to readers on others.
   */
  @Volatile
  override var agentApplication: DockerAgentImage = agentImage
    internal set(value) {
      // The status is built from the incoming value rather than the field, so it is correct even
      // though the field is only assigned afterwards.
      runtimeStatusState.value = value.createStatus()
      field = value
    }

  /**
   * [Image] associated with this runtime instance.
   */
  val image: Image
    get() = agentApplication.image

  /**
   * Repository tags for this image.
   */
  val imageRepoTags: Set<String>
    get() = agentApplication.imageRepoTags.toSet()

  /**
   * Kotlin does not run the custom setter for the initial value, so the first status has to be set
   * here.
   */
  init {
    val status = agentImage.createStatus()
    runtimeStatusState.value = status
  }

  override val detailsProvider: DockerRuntimeDetailsProvider = DockerImageDetailsProvider(this)

  /**
   * Deletes the image for this runtime.
   */
  abstract fun deleteImage(): CompletableFuture<Unit>

  abstract fun push(
    project: Project,
    repositoryModel: DockerRepositoryModel,
  ): CompletableFuture<Unit>

  companion object {
    private fun DockerAgentImage.createStatus(): DockerStatus = DockerStatus.create(DockerIcons.SingleImage) {
      // `created` is in epoch seconds, so the current time is divided by 1000. An image created
      // 3600 seconds ago passes 3600 to `formatDuration`. With no creation time, this part is left
      // out.
      val createdAgo = image.created?.let { DockerUtil.formatDuration(System.currentTimeMillis() / 1000L - it) }
      val displaySize = image.virtualSize?.let { DockerProgressDetailsFormat.humanSizeBytes(it) }

      // Missing parts are dropped before joining. With only a size, the text is just that size.
      // With neither, it is an empty string.
      listOfNotNull(createdAgo, displaySize).joinToString(separator = " / ") { it }
    }
  }
}
