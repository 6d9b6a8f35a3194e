package com.intellij.docker.utils

import com.intellij.openapi.progress.ProgressIndicator
import kotlinx.coroutines.CancellationException

/** Ends the running coroutine (a [CancellationException]) when the indicator was cancelled. */
fun ProgressIndicator.throwCancellationExceptionIfCanceled() {
  // Kotlin's CancellationException makes the coroutine end as cancelled, not as failed.
  if (isCanceled) throw CancellationException("Cancelled by the progress indicator")
}
