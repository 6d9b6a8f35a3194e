package com.intellij.docker.ui.utils

import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.openapi.progress.ProgressIndicator

/** A progress indicator whose texts are printed as lines of the pipe (a build log tab); cancelling it cancels nothing else. */
fun DockerTerminalPipe.WithTty.asProgressIndicator(): ProgressIndicator = object : ProgressIndicator {
  // Volatile because cancelling and checking can happen on different threads.
  @Volatile private var canceled = false
  override var text: String? = null
    set(value) {
      field = value
      // Null or empty texts aren't printed, so clearing the text adds no blank line.
      if (!value.isNullOrEmpty()) println(value)
    }
  override var text2: String? = null
  override var fraction: Double = 0.0
  override var isIndeterminate: Boolean = true
  override val isCanceled: Boolean get() = canceled
  override fun cancel() {
    canceled = true
  }
}
