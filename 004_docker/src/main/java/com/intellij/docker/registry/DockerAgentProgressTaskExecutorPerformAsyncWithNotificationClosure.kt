/*
 * Coroutine body of an asynchronous agent task. It opens a background progress in the project
 * under the given title. Inside that progress,
 * DockerAgentProgressTaskExecutorPerformAsyncWithNotificationClosure1x1 receives the executor, the
 * task, the notifier, the default success message and the promise.
 */
package com.intellij.docker.registry

import com.intellij.docker.agent.DockerAgentProgressCallback
import com.intellij.docker.agent.OngoingProcess
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.remoteServer.util.CloudNotifier
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CompletableFuture

/** Runs the task under a background progress titled [title], then notifies and completes [promise]. */
internal class DockerAgentProgressTaskExecutorPerformAsyncWithNotificationClosure(
  private val project: Project,
  private val title: String,
  private val executor: DockerAgentProgressTaskExecutor,
  private val task: suspend (DockerAgentProgressCallback) -> OngoingProcess,
  private val notifier: CloudNotifier,
  private val defaultSuccessMessage: String,
  private val promise: CompletableFuture<Unit>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // withBackgroundProgress suspends until its action ends, so this coroutine lives as long as
    // the task. The promise is only passed on here and is never completed in this class.
    withBackgroundProgress(project, title,
                           action = DockerAgentProgressTaskExecutorPerformAsyncWithNotificationClosure1x1(executor, task, notifier,
                                                                                                         defaultSuccessMessage, promise))
  }
}
