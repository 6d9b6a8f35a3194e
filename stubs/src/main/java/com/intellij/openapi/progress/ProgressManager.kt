// Stand-in for the IDE platform's progress manager: tasks run in the background with a console indicator.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager

open class ProgressManager {
  open fun run(task: Task) {
    val indicator = ConsoleProgressIndicator()
    indicator.text = task.title
    ApplicationManager.getApplication().executeOnPooledThread {
      val result = runCatching { task.run(indicator) }
      ApplicationManager.getApplication().invokeLater {
        result.onSuccess { if (indicator.isCanceled) task.onCancel() else task.onSuccess() }
          .onFailure { if (it is ProcessCanceledException) task.onCancel() else task.onThrowable(it) }
        task.onFinished()
      }
    }
  }

  private val currentIndicator = ThreadLocal<ProgressIndicator?>()

  /** The indicator of the progress the current thread runs under, if any. */
  open val progressIndicator: ProgressIndicator? get() = currentIndicator.get()

  /** Runs the process on this thread under a console indicator; false when it was cancelled. */
  open fun runProcessWithProgressSynchronously(process: Runnable, title: String, canBeCanceled: Boolean, project: com.intellij.openapi.project.Project?): Boolean {
    val indicator = ConsoleProgressIndicator()
    indicator.text = title
    currentIndicator.set(indicator)
    try { process.run() } finally { currentIndicator.remove() }
    return !indicator.isCanceled
  }

  companion object {
    private val INSTANCE = ProgressManager()

    @JvmStatic
    fun getInstance(): ProgressManager = INSTANCE

    /**
     * Never throws here; the platform throws when the current indicator is cancelled.
     */
    @JvmStatic
    fun checkCanceled() {}
  }
}
