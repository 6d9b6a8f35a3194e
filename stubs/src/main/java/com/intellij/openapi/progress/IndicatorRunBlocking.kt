// Stand-in for the IDE platform's indicatorRunBlockingCancellable: blocks on a coroutine that is cancelled when the
// indicator is.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

fun <T> indicatorRunBlockingCancellable(indicator: ProgressIndicator, action: suspend CoroutineScope.() -> T): T = runBlocking {
  val work = async { action() }
  while (!work.isCompleted) {
    if (indicator.isCanceled) work.cancel()
    delay(50)
  }
  work.await()
}
