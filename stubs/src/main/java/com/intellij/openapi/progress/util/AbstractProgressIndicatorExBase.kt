// Stand-in for the IDE platform's base progress indicator with state delegates: cancel() reaches every delegate.
package com.intellij.openapi.progress.util

import com.intellij.openapi.progress.ConsoleProgressIndicator
import com.intellij.openapi.wm.ex.ProgressIndicatorEx
import java.util.concurrent.CopyOnWriteArrayList

open class AbstractProgressIndicatorExBase : ConsoleProgressIndicator(), ProgressIndicatorEx {
  private val delegates = CopyOnWriteArrayList<ProgressIndicatorEx>()

  override fun addStateDelegate(delegate: ProgressIndicatorEx) {
    delegates += delegate
  }

  override fun cancel() {
    super.cancel()
    delegates.forEach { it.cancel() }
  }
}
