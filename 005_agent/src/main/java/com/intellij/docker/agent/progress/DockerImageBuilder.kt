package com.intellij.docker.agent.progress

/** Builds the image of a deployment, printing progress where it likes; gives what was built. */
fun interface DockerImageBuilder<T> {
  /**
   * Suspends until the image is built; failures are thrown.
   */
  suspend fun build(): T
}

/** The id of a built image and the tags it was given. */
data class DockerImageBuilderResult(val imageId: String, val tags: List<String> = emptyList())
