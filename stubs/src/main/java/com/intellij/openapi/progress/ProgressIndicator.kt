// Stand-in for the IDE platform's progress indicator: text and fraction (printed on the console), and cancellation.
package com.intellij.openapi.progress

interface ProgressIndicator {
  var text: String?
  var text2: String?
  var fraction: Double
  var isIndeterminate: Boolean
  val isCanceled: Boolean
  fun cancel()
  fun checkCanceled() {
    if (isCanceled) throw ProcessCanceledException()
  }
  fun start() {}
  fun stop() {}
  /**
   * Ignores start and stop, unlike the platform's isRunning.
   */
  val isRunning: Boolean get() = !isCanceled
}

class ProcessCanceledException : RuntimeException("Canceled")

/** An indicator that prints its texts to stdout. */
open class ConsoleProgressIndicator : ProgressIndicator {
  @Volatile private var canceled = false
  override var text: String? = null
    set(value) {
      field = value
      if (!value.isNullOrEmpty()) println("[progress] $value")
    }
  override var text2: String? = null
  override var fraction: Double = 0.0
  override var isIndeterminate: Boolean = true
  override val isCanceled: Boolean get() = canceled
  override fun cancel() {
    canceled = true
  }
}
