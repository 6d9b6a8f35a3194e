package com.intellij.docker.agent.impl

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.model.BuildResponseItem
import com.intellij.docker.agent.ApiTaskException
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentProgressCallback
import com.intellij.docker.agent.progress.AgentResultCallbackTemplate
import java.io.File

/** Builds images through the engine's build endpoint, sending the context folder. */
class DockerAgentImageBuilderImpl(private val client: DockerClient) : DockerAgent.DockerImageBuilder {
  override suspend fun buildImage(
    contextFolder: File,
    dockerFile: File?,
    tags: Set<String>,
    buildArgs: Map<String, String>,
    callback: DockerAgentProgressCallback,
  ): String {
    // A Dockerfile is set only when one is given. Otherwise the build uses the engine's default
    // Dockerfile in the context folder.
    val cmd = client.buildImageCmd(contextFolder).withTags(tags)
    if (dockerFile != null) cmd.withDockerfile(dockerFile)
    buildArgs.forEach { (name, value) -> cmd.withBuildArg(name, value) }
    val result = BuildCallback(callback)
    // The context is streamed while the build runs, so the command is closed only when it has ended.
    cmd.use {
      it.exec(result)
      result.waitForCompletion()
    }
    // The stream can end without an image id and without an error item. In that case the exception
    // carries a generic message.
    return result.imageId ?: throw ApiTaskException(result.error ?: "The build gave no image id")
  }

  /** Reports build output as steps; remembers the built image id or the build error. */
  private class BuildCallback(private val callback: DockerAgentProgressCallback) : AgentResultCallbackTemplate<BuildResponseItem>() {
    @Volatile var imageId: String? = null
    @Volatile var error: String? = null

    override fun onNext(item: BuildResponseItem?) {
      item ?: return
      if (item.isErrorIndicated) {
        // The detailed message wins over the plain error text. If both are null, failed() gets an
        // empty string.
        error = item.errorDetail?.message ?: item.error
        callback.failed(error.orEmpty())
        return
      }
      // Items without an id leave the remembered one as it is, so the last id reported wins.
      item.imageId?.let { imageId = it }
      (item.stream ?: item.status)?.let { callback.step(it.trimEnd(), 0, 0) }
    }

    override fun onComplete() {
      // Success is reported only when no error item arrived. The image id passed here may still be
      // null.
      if (error == null) callback.succeeded(imageId)
      super.onComplete()
    }
  }
}
