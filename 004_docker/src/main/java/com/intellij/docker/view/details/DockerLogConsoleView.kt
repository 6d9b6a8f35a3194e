package com.intellij.docker.view.details

import com.intellij.docker.i18n.DockerBundle
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicInteger

/**
 * Console of a container's log. A log reopened after a restart continues where the previous session
 * ended; the end of that session is marked so the two can be told apart.
 */
class DockerLogConsoleView(project: Project) : ConsoleViewImpl(project, true) {
  /**
   * Volatile, so a write on one thread is seen by readers on other threads.
   */
  @Volatile
  internal var myShowPreviousSessions: Boolean = false

  /**
   * Previous sessions start folded unless EXPAND_ALL is chosen.
   */
  @Volatile
  var foldingPolicy: FoldingPolicy = FoldingPolicy.FOLD_PREVIOUS

  /** [date] holds the epoch seconds of the last line of the previous session, 0 when there was none. */
  fun setOldSessionEndDate(date: AtomicInteger) {
    // Only a positive end date turns on showing previous sessions; 0 means there was no earlier
    // session.
    myShowPreviousSessions = date.get() > 0
  }

  companion object {
    enum class FoldingPolicy(private val key: String) {
      FOLD_PREVIOUS("DockerLogConsoleView.folding.fold.previous"),
      EXPAND_ALL("DockerLogConsoleView.folding.expand.all");

      val label: String get() = DockerBundle.message(key)
    }
  }
}
