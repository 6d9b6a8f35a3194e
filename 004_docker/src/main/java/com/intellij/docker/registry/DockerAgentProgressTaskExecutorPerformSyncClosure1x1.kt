package com.intellij.docker.registry

import com.intellij.docker.agent.DockerAgentProgressCallback
import com.intellij.docker.agent.OngoingProcess
import com.intellij.platform.util.progress.internalCurrentStepAsRaw
import com.intellij.remoteServer.util.ServerRuntimeException
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

/** The modal action of a synchronous task: runs it to its end and keeps its failure in [error]. */
internal class DockerAgentProgressTaskExecutorPerformSyncClosure1x1(
  private val executor: DockerAgentProgressTaskExecutor,
  private val task: suspend (DockerAgentProgressCallback) -> OngoingProcess,
  private val error: AtomicReference<ServerRuntimeException?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // use closes the step handle even when doPerform throws. The third callback puts what it gets
    // into error, so the caller can read it afterwards.
    internalCurrentStepAsRaw().use { handle ->
      executor.doPerform(handle.reporter, {}, { error.set(it) }, task)
    }
  }
}
