// Stand-in for the host's progress reporting: steps are printed on the console.
package com.intellij.platform.util.progress

interface ProgressReporter {
  suspend fun <T> indeterminateStep(text: String? = null, action: suspend () -> T): T
}

suspend fun <T> reportProgress(action: suspend (ProgressReporter) -> T): T = action(object : ProgressReporter {
  override suspend fun <T> indeterminateStep(text: String?, action: suspend () -> T): T {
    if (text != null) println("[progress] $text")
    return action()
  }
})
