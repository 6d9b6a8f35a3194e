// Stand-in for the IDE platform's raw progress reporting: text, details and fraction of the current step; the console
// host prints the text.
package com.intellij.platform.util.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

interface RawProgressReporter {
  fun text(text: String?) {}
  fun details(details: String?) {}
  fun fraction(fraction: Double?) {}
}

private object PrintingReporter : RawProgressReporter {
  override fun text(text: String?) {
    if (text != null) println("[progress] $text")
  }
}

/** The reporter of the current step, closed when the step is done. */
class RawProgressReporterHandle internal constructor(val reporter: RawProgressReporter) : AutoCloseable {
  override fun close() {}
}

fun internalCurrentStepAsRaw(): RawProgressReporterHandle = RawProgressReporterHandle(PrintingReporter)

suspend fun <T> withRawProgressReporter(action: suspend CoroutineScope.() -> T): T = coroutineScope { action() }
