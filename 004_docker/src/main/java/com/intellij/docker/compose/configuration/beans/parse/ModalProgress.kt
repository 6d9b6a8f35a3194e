package com.intellij.docker.compose.configuration.beans.parse

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.util.ui.EDT
import kotlinx.coroutines.CoroutineScope

/** Blocks until [action] is done: under a modal progress titled [title] on the UI thread, plainly elsewhere. */
internal fun <T> runBlockingMaybeWithModalProgress(title: String, action: suspend (CoroutineScope) -> T): T {
  // Off the UI thread no dialog is shown and the action simply blocks.
  if (!EDT.isCurrentThreadEdt()) return runBlockingMaybeCancellable { action(this) }
  var result: Result<T>? = null
  // runCatching carries a failure out of the progress runnable so that it is rethrown on the
  // caller's thread.
  ProgressManager.getInstance().runProcessWithProgressSynchronously(
    Runnable { result = runCatching { runBlockingMaybeCancellable { action(this) } } }, title, true, null)
  return result!!.getOrThrow()
}
