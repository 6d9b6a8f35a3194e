// Stand-in for the IDE platform's progress manager: tasks run in the background with a console indicator.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager

open class ProgressManager {
  open fun run(task: Task) {
    val indicator = ConsoleProgressIndicator()
    indicator.text = task.title
    ApplicationManager.getApplication().executeOnPooledThread {
      currentIndicator.set(indicator)
      val result = runCatching { task.run(indicator) }
      currentIndicator.remove()
      ApplicationManager.getApplication().invokeLater {
        result.onSuccess { if (indicator.isCanceled) task.onCancel() else task.onSuccess() }
          .onFailure { if (it is ProcessCanceledException) task.onCancel() else task.onThrowable(it) }
        task.onFinished()
      }
    }
  }

  /** The indicator of the task running on this thread, if any. */
  open val progressIndicator: ProgressIndicator? get() = currentIndicator.get()

  private val currentIndicator = ThreadLocal<ProgressIndicator?>()

  companion object {
    private val INSTANCE = ProgressManager()

    @JvmStatic
    fun getInstance(): ProgressManager = INSTANCE

    @JvmStatic
    fun checkCanceled() {}
  }
}
