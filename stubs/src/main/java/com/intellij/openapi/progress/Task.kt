// Stand-in for the IDE platform's background tasks: run on a pooled thread, results delivered on the UI thread.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project

abstract class Task(val project: Project?, var title: String, val canBeCancelled: Boolean) {
  abstract fun run(indicator: ProgressIndicator)
  open fun onSuccess() {}
  open fun onCancel() {}
  open fun onThrowable(error: Throwable) {
    System.err.println("[task] $title failed: $error")
  }
  open fun onFinished() {}

  abstract class Backgroundable @JvmOverloads constructor(project: Project?, title: String, canBeCancelled: Boolean = true)
    : Task(project, title, canBeCancelled) {
    open fun queue() = ProgressManager.getInstance().run(this)
  }

  abstract class Modal(project: Project?, title: String, canBeCancelled: Boolean) : Task(project, title, canBeCancelled)
}
