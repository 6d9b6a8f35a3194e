package com.intellij.docker.registry

import com.intellij.codeWithMe.ClientId
import com.intellij.docker.agent.DockerAgentProgressCallback
import com.intellij.docker.agent.OngoingProcess
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.platform.util.progress.RawProgressReporter
import com.intellij.remoteServer.util.CloudNotifier
import com.intellij.remoteServer.util.ServerRuntimeException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.math.min

/**
 * A small utility class used to execute Docker agent requests and display the corresponding
 * progress information to the user.
 */
@Service
internal class DockerAgentProgressTaskExecutor private constructor(private val myScope: CoroutineScope) {
  /**
   * Executes asynchronous tasks that communicate with the Docker agent and notifies the user about
   * their result (success or error).
   *
   * @param project project
   * @param title status title, mainly used for errors
   * @param defaultSuccessMessage the default message displayed on success if no detailed info is
   * passed
   * @param task the task that should perform the corresponding IO with the agent and report its
   * progress
   * @return a [CompletableFuture] that is completed when the task is done and a
   * notification (success or error) was shown to the user
   */
  fun performAsyncWithNotification(
    project: Project,
    title: String,
    defaultSuccessMessage: String,
    task: suspend (DockerAgentProgressCallback) -> OngoingProcess
  ): CompletableFuture<Unit> {
    val notifier: CloudNotifier = CloudNotifier("Docker")
    // The returned future is completed by the closure, not here, so callers see the result only
    // after the notification is shown.
    val promise: CompletableFuture<Unit> = CompletableFuture<Unit>()
    myScope.launch(
      block = DockerAgentProgressTaskExecutorPerformAsyncWithNotificationClosure(project, title, this, task, notifier,
                                                                                 defaultSuccessMessage, promise)
    )
    return promise
  }

  /**
   * Executes synchronous tasks that communicate with the Docker agent and displays their progress
   * information to the user. Shows a modal progress indicator that blocks the user from interacting
   * with the IDE.
   *
   * @param title status title, mainly used for errors
   * @param task the task that should perform the corresponding IO with the agent and report its
   * progress
   */
  @Throws(ServerRuntimeException::class)
  fun performSync(
    title: String,
    task: suspend (DockerAgentProgressCallback) -> OngoingProcess
  ) {
    // Holds the error across the invokeAndWait boundary. It stays null when the task succeeds.
    val error = AtomicReference<ServerRuntimeException?>(null)
    ApplicationManager.getApplication().invokeAndWait {
      // The modal owner is chosen by guessing, since this method is given no project.
      val owner : ModalTaskOwner = ModalTaskOwner.guess()
      runWithModalProgressBlocking(
        owner,
        title,
        action = DockerAgentProgressTaskExecutorPerformSyncClosure1x1(this, task, error),
      )
    }
    // The modal action runs on the event thread and cannot throw across invokeAndWait, so its
    // failure is stored in the reference and rethrown here on the calling thread.
    error.get()?.let { throw it }
  }

  /**
   * Executes the task that communicates with the docker agent, shows progress to the user if any
   * is available and notifies them of the result.
   *
   * @param reporter progress reporter that will be notified from the agent
   * @param onSuccess callback that will be called once the Docker agent signaled it finished with
   * success
   * @param onError callback that will be called once the Docker agent signaled it finished with an
   * error
   * @param task task that needs to be executed
   */
  @OptIn(InternalCoroutinesApi::class)
  internal suspend fun doPerform(
    reporter: RawProgressReporter,
    onSuccess: (String?) -> Unit,
    onError: (ServerRuntimeException) -> Unit,
    task: suspend (DockerAgentProgressCallback) -> OngoingProcess
  ) {
    val process: OngoingProcess
    try {
      process = task(object : DockerAgentProgressCallback {
        override fun step(status: String?, current: Long, total: Long) {
          // if we do not receive bytes count for progress from the agent, set it to 0 so
          // that the progress is displayed as indeterminate
          val intermediate = (total == 0L)
          // The ratio is capped at 1.0 so that an agent reporting more bytes than the total cannot
          // overfill the bar. For example, 3 of 2 shows as 1.0.
          reporter.fraction(if (intermediate) 0.0 else min(current.toDouble() / total, 1.0))
          // The byte suffix is left off when the total is unknown. With 512 of 2048 the text reads
          // as the status followed by the formatted "512 bytes" of "2.0 kB".
          reporter.text(status + if (total == 0L) "" else " " + formatFraction(current, total))
        }

        override fun succeeded(message: String?) {
          onSuccess(message)
        }

        override fun failed(message: String) {
          onError(ServerRuntimeException(message))
        }
      })
    }
    catch (e: ServerRuntimeException) {
      onError(e)
      return
    }
    // Registered only after the agent process exists. Because it runs on cancelling, cancelling
    // the coroutine also stops the agent process. Because it runs immediately when the job is
    // already cancelled, the process is cancelled at once.
    coroutineContext.job.invokeOnCompletion(/* onCancelling = */true, /* invokeImmediately = */true) {
      // cascade cancellation to agent
      process.cancel()
    }
    // Keeps the coroutine alive until the agent finishes. The success or error callbacks may fire
    // before this returns.
    process.waitForCompletion()
  }

  companion object {
    fun getInstance(): DockerAgentProgressTaskExecutor {
      val serviceClass = DockerAgentProgressTaskExecutor::class.java
      // Fails loudly with the class loader and client in the message, instead of returning null to
      // the caller.
      return (ApplicationManager.getApplication().getService(serviceClass)
              ?: throw RuntimeException("Cannot find service ${serviceClass.getName()} (classloader=${serviceClass.getClassLoader()}, client=${ClientId.currentOrNull})"))
    }

    /**
     * Formats a progress step message from the byte fractions. The formatting uses a heuristic to
     * transform the raw byte size to a nice string (MB or kB).
     *
     * @param current bytes count for the current step
     * @param total bytes total count for the current step
     * @return formatted progress step message
     */
    internal fun formatFraction(current: Long, total: Long): String {
      return DockerBundle.message(
        "RegistryRuntimeTask.current.of.total", formatSize(current),
        formatSize(total)
      )
    }

    /**
     * Formats the size according to its magnitude.
     *
     * @param size the size to format (in bytes)
     * @return formatted size (ex: "12.0 MB", "1.3 kB", "5 bytes")
     */
    private fun formatSize(size: Long): String {
      // Sizes use binary steps of 1024. For example, 1536 formats as "1.5 kB" and 1048575 as
      // "1024.0 kB".
      if (size < 1024) {
        return "$size bytes"
      }
      else if (size < 1024 * 1024) {
        // Locale.US keeps the decimal point as a dot whatever the user's locale is.
        return String.format(Locale.US, "%.1f kB", size.toDouble() / 1024)
      }
      else {
        return String.format(Locale.US, "%.1f MB", size.toDouble() / 1024 / 1024)
      }
    }
  }
}
