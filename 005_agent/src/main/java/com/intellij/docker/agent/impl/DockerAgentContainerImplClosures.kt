package com.intellij.docker.agent.impl

import com.github.dockerjava.api.async.ResultCallback
import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.model.Frame
import com.github.dockerjava.api.model.StreamType
import com.intellij.docker.agent.WaitContainerCondition
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.util.execOnIO
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Per container id, the time (epoch seconds) of the last log line shown, so a reopened log
 * continues from there.
 */
internal class DockerAgentContainerImplCompanionOurContainerLastMessageTimestampMapClosure {
  /**
   * Log readers can update the same container from different threads, hence the concurrent map and
   * atomic values.
   */
  private val map = ConcurrentHashMap<String, AtomicInteger>()

  /**
   * The first lookup makes a counter at 0; later lookups return that same instance, so every
   * holder sees the updates.
   */
  operator fun get(containerId: String): AtomicInteger = map.computeIfAbsent(containerId) { AtomicInteger(0) }
}

internal class DockerAgentContainerImplStartContainerClosure(private val c: DockerAgentContainerImpl) : ApiTask.Computation<Unit> {
  override suspend fun run() {
    c.client.startContainerCmd(c.containerId).execOnIO()
  }
}

internal class DockerAgentContainerImplStopContainerClosure(private val c: DockerAgentContainerImpl) : ApiTask.Computation<Unit> {
  override suspend fun run() {
    c.client.stopContainerCmd(c.containerId).execOnIO()
  }
}

internal class DockerAgentContainerImplPauseContainerClosure(private val c: DockerAgentContainerImpl) : ApiTask.Computation<Unit> {
  override suspend fun run() {
    c.client.pauseContainerCmd(c.containerId).execOnIO()
  }
}

internal class DockerAgentContainerImplUnpauseContainerClosure(private val c: DockerAgentContainerImpl) : ApiTask.Computation<Unit> {
  override suspend fun run() {
    c.client.unpauseContainerCmd(c.containerId).execOnIO()
  }
}

internal class DockerAgentContainerImplRestartContainerClosure(private val c: DockerAgentContainerImpl) : ApiTask.Computation<Unit> {
  override suspend fun run() {
    c.client.restartContainerCmd(c.containerId).execOnIO()
  }
}

internal class DockerAgentContainerImplKillContainerClosure(private val c: DockerAgentContainerImpl) : ApiTask.Computation<Unit> {
  override suspend fun run() {
    c.client.killContainerCmd(c.containerId).execOnIO()
  }
}

/** Removes the container, running or not; its anonymous volumes stay. */
internal class DockerAgentContainerImplDeleteContainerClosure(private val c: DockerAgentContainerImpl) : ApiTask.Computation<Unit> {
  override suspend fun run() {
    // Force also removes a running container.
    c.client.removeContainerCmd(c.containerId).withForce(true).execOnIO()
  }
}

internal class DockerAgentContainerImplDeleteContainerWithVolumesClosure(private val c: DockerAgentContainerImpl) : ApiTask.Computation<Unit> {
  override suspend fun run() = c.deleteContainerWithVolumesSync()
}

/** A tar stream of the file or folder at [sourceDirPath] inside the container. */
internal class DockerAgentContainerImplCopyArchiveFromContainerClosure(
  private val c: DockerAgentContainerImpl,
  private val sourceDirPath: String,
) : ApiTask.Computation<InputStream> {
  override suspend fun run(): InputStream = c.client.copyArchiveFromContainerCmd(c.containerId, sourceDirPath).execOnIO()
}

/** Copies the local file or folder into the container folder [remoteDirPath]. */
internal class DockerAgentContainerImplCopyArchiveToContainerAsyncClosure(
  private val c: DockerAgentContainerImpl,
  private val localDirPath: String,
  private val remoteDirPath: String,
) : ApiTask.Computation<Unit> {
  override suspend fun run() {
    c.client.copyArchiveToContainerCmd(c.containerId).withHostResource(localDirPath).withRemotePath(remoteDirPath).execOnIO()
  }
}

internal class DockerAgentContainerImplWaitForExitClosure(private val c: DockerAgentContainerImpl) : ApiTask.Computation<Int> {
  override suspend fun run(): Int = WaitForExitComputation(c).run() as Int
}

internal class DockerAgentContainerImplWaitContainerClosure(
  private val c: DockerAgentContainerImpl,
  private val condition: WaitContainerCondition,
) : ApiTask.Computation<Int> {
  override suspend fun run(): Int = WaitContainerComputation(c, condition).run()
}

/** The engine's process table of the container (titles and rows) as JSON, each key once (the response's raw values would repeat them). */
internal class DockerAgentContainerImplComputeProcessesJsonClosure(private val c: DockerAgentContainerImpl) : ApiTask.Computation<String> {
  override suspend fun run(): String = c.client.topContainerCmd(c.containerId).execOnIO().let {
    c.objectMapper.writeValueAsString(mapOf("Titles" to it.titles, "Processes" to it.processes))
  }
}

/** Collects an exec's output; the promise gets the collected bytes when the stream ends. */
internal class DockerAgentContainerImplCaptureExecOutputClosure1x1(
  private val capturedOut: ByteArrayOutputStream,
  private val capturedErr: ByteArrayOutputStream,
  private val promise: CompletableFuture<ByteArray>,
) : ResultCallback.Adapter<Frame>() {
  override fun onNext(frame: Frame?) {
    // Null frames are ignored.
    frame ?: return
    val target = if (frame.streamType == StreamType.STDERR) capturedErr else capturedOut
    // Both buffers are guarded by the single lock on capturedOut, the same lock onComplete takes
    // to read them.
    synchronized(capturedOut) { target.write(frame.payload) }
  }

  override fun onError(throwable: Throwable) {
    // The promise fails with the stream's error; a later complete call cannot change a promise
    // that has already failed.
    promise.completeExceptionally(throwable)
    super.onError(throwable)
  }

  override fun onComplete() {
    // Only the stdout bytes go to the promise; stderr stays in capturedErr for whoever holds it.
    promise.complete(synchronized(capturedOut) { capturedOut.toByteArray() })
    super.onComplete()
  }
}

/**
 * Recreates the container with a changed configuration: the current one is read back, changed by
 * [modifyConfig], the old container is removed (its volumes kept) and the new one is created under
 * the same name and started if the old one ran.
 */
internal class DockerAgentContainerImplUpdateContainerClosure(
  private val c: DockerAgentContainerImpl,
  private val modifyConfig: (CreateContainerCmd) -> Unit,
) : ApiTask.Computation<Unit> {
  override suspend fun run() {
    val agent = c.agent as? DockerAgentImpl
    val oldId = c.containerId
    // Sent before any engine call, so listeners see the update start. If a later step throws
    // before the new container exists, no Updated event follows.
    agent?.processSyntheticEvent(DockerEvent.Container.Updating(oldId))
    val inspect = c.callDockerJavaInspection()
    val config = inspect.config
    // Falls back to the image id of the container when the configuration names no image.
    val cmd = c.client.createContainerCmd(config.image ?: c.imageId)
      .withName(inspect.name?.removePrefix("/"))
      .withHostConfig(inspect.hostConfig)
      .withTty(config.tty)
      .withStdinOpen(config.stdinOpen)
    config.env?.let { cmd.withEnv(*it) }
    config.cmd?.let { cmd.withCmd(*it) }
    config.entrypoint?.let { cmd.withEntrypoint(*it) }
    config.labels?.let { cmd.withLabels(it) }
    config.exposedPorts?.let { cmd.withExposedPorts(*it) }
    // An empty working directory or user is not copied, so the image's own defaults apply.
    config.workingDir?.takeIf { it.isNotEmpty() }?.let { cmd.withWorkingDir(it) }
    config.user?.takeIf { it.isNotEmpty() }?.let { cmd.withUser(it) }
    // Runs after the copied values, so its changes take precedence over them.
    modifyConfig(cmd)
    // Read before removal, because the old container's state is lost afterwards.
    val wasRunning = inspect.state?.running == true
    // The old container must be gone first, because the new one takes its name.
    c.client.removeContainerCmd(oldId).withForce(true).execOnIO()
    val newId = cmd.execOnIO().id
    // the old container is gone once the new one exists: the tree swaps them even when the start fails
    try {
      if (wasRunning) c.client.startContainerCmd(newId).execOnIO()
    }
    finally {
      agent?.processSyntheticEvent(DockerEvent.Container.Updated(oldId, newId))
    }
  }
}

internal class DockerAgentImageImplDeleteImageClosure(private val image: DockerAgentImageImpl) : ApiTask.Computation<Unit> {
  override suspend fun run() {
    // Force removes the image even when it has several tags or is used by stopped containers.
    image.client.removeImageCmd(image.imageId).withForce(true).execOnIO()
  }
}
