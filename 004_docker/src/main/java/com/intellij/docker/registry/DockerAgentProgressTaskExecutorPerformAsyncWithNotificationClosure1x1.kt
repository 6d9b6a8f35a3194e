package com.intellij.docker.registry

import com.intellij.docker.agent.DockerAgentProgressCallback
import com.intellij.docker.agent.OngoingProcess
import com.intellij.openapi.ui.MessageType
import com.intellij.platform.util.progress.internalCurrentStepAsRaw
import com.intellij.remoteServer.util.CloudNotifier
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CompletableFuture

/**
 * Displays an actual progress indicator to the user and executes the asynchronous task.
 *
 * @param executor executor that performs the task
 * @param task task that will communicate with the Docker agent
 * @param notifier cloud notifier used to display the notification
 * @param defaultSuccessMessage default message that indicates success
 * @param promise promise that will be completed once the task finishes or that will be completed
 * exceptionally when the task finishes with an error
 */
internal class DockerAgentProgressTaskExecutorPerformAsyncWithNotificationClosure1x1(
  private val executor: DockerAgentProgressTaskExecutor,
  private val task: suspend (DockerAgentProgressCallback) -> OngoingProcess,
  private val notifier: CloudNotifier,
  private val defaultSuccessMessage: String,
  private val promise: CompletableFuture<Unit>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Progress is reported on the current step's raw reporter. The handle is closed when the task
    // ends, whether it succeeds or fails.
    internalCurrentStepAsRaw().use { handle ->
      executor.doPerform(
        handle.reporter,
        { message ->
          notifier.showMessage(message ?: defaultSuccessMessage, MessageType.INFO)
          // The notification is shown before the future completes, so a caller waiting on the
          // promise sees it only after the user has been told.
          promise.complete(Unit)
        },
        { error ->
          notifier.showMessage(error.message, MessageType.ERROR)
          // Errors reach the caller through an exceptional completion, not by throwing from this
          // coroutine. If the agent never signals success or failure, the promise is never
          // completed.
          promise.completeExceptionally(error)
        },
        task
      )
    }
  }
}
