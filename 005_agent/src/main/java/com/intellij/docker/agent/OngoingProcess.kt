package com.intellij.docker.agent

/** A running engine stream (pull, push, build) that can be awaited or cancelled. */
interface OngoingProcess {
  fun cancel()
  suspend fun waitForCompletion()
}
