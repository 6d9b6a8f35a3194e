/*
 * Adds extension helpers for Docker agent images, containers and volumes that derive short display
 * IDs and mount settings or query a container. The container state helpers both read the same
 * containerState flow, one sampling it and one suspending on it. File reading suspends until the
 * container returns a tar archive, then decodes one entry from it.
 */
package com.intellij.docker.agent

import com.intellij.docker.agent.settings.DockerMount
import com.intellij.docker.agent.util.DockerUtil
import com.intellij.docker.agent.util.trimShaPrefix
import com.intellij.docker.agent.util.TarCompressionUtil
import java.nio.charset.StandardCharsets
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.future.await
import org.jetbrains.annotations.ApiStatus

public val DockerAgentImage.shortedId: String get() = DockerUtil.shortedId(imageId).trimShaPrefix()

public val DockerAgentContainer.shortedId: String get() = DockerUtil.shortedId(containerId).trimShaPrefix()

// A container without an explicit user runs as root.
public val DockerAgentContainer.hasRootUser: Boolean
  get() = info?.user?.let { it.isEmpty() || it.lowercase() == "root" } ?: true

@ApiStatus.Internal
public fun DockerAgentContainer.isRunning(): Boolean = containerState.value.isRunning

@ApiStatus.Internal
public suspend fun DockerAgentContainer.awaitStable(timeout: Duration = 30.seconds): DockerAgentContainerState {
  // Returns at once when the state is already stable. Otherwise it waits for the first stable
  // state, and after the timeout (30 seconds by default) returns the latest state even if it is
  // still unstable.
  val flow = containerState
  val current = flow.value
  if (current.isStable) return current
  return withTimeoutOrNull(timeout) { flow.first { it.isStable } } ?: flow.value
}

@ApiStatus.Experimental
public suspend fun DockerAgentContainer.readFileContent(path: String): String {
  // The archive stream is read on the IO dispatcher because the reads block.
  val bytes = withContext(Dispatchers.IO) {
    copyArchiveFromContainer(path).await().use { inputStream ->
      TarCompressionUtil.getTarEntries(inputStream).first().stream.use {
        it.readAllBytes()
      }
    }
  }
  return String(bytes, StandardCharsets.UTF_8)
}

/**
 * The volume's name becomes the mount source.
 */
public fun DockerAgentVolume.asMount(target: String, external: Boolean): DockerMount =
  DockerMount(volume.name, target, type = "volume", external = external)
