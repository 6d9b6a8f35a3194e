package com.intellij.docker.agent.impl

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.agent.DockerAgentProgressCallback
import com.intellij.docker.agent.progress.DockerImageBuilder
import com.intellij.docker.agent.progress.DockerImageBuilderResult
import org.slf4j.LoggerFactory

/**
 * Builds a deployment's image through the engine's build endpoint (not the docker CLI): the Dockerfile of the config,
 * in its custom context folder or the Dockerfile's folder, with its tags and build args.
 */
class DockerDefaultImageBuilder(private val config: DockerAgentDeploymentConfig, private val agent: DockerAgent) : DockerImageBuilder<DockerImageBuilderResult> {
  override suspend fun build(): DockerImageBuilderResult {
    // A config without a Dockerfile fails here, before the engine is contacted.
    val dockerFile = config.file ?: error("No Dockerfile to build")
    // Duplicate tags are dropped, and the result lists the tags in set order.
    val tags = config.imageTags.toSet()
    // Without a custom context, the Dockerfile's folder is used. absoluteFile makes sure a bare
    // file name still has a parent.
    val imageId = agent.createImageBuilder().buildImage(
      contextFolder = config.customContextFolder ?: dockerFile.absoluteFile.parentFile,
      dockerFile = dockerFile,
      tags = tags,
      buildArgs = config.buildArgs?.associate { it.name to it.value }.orEmpty(),
      callback = object : DockerAgentProgressCallback {
        // Progress lines go to the debug log; a null status is ignored.
        override fun step(status: String?, current: Long, total: Long) = status?.let { LOG.debug(it.trimEnd()) } ?: Unit
        override fun succeeded(message: String?) = Unit
        // Failures are only logged here. buildImage throws when no image id comes back.
        override fun failed(message: String) = LOG.warn(message)
      })
    return DockerImageBuilderResult(imageId, tags.toList())
  }

  private companion object {
    val LOG = LoggerFactory.getLogger(DockerDefaultImageBuilder::class.java)
  }
}
