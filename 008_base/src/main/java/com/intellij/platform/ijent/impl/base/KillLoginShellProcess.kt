/*
 * Stops a login shell by killing its process, waiting briefly for it to exit, then cancelling its
 * coroutine scope.
 */
package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelExecApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

internal suspend fun cleanUpLoginShell(loginShellHandle: EelExecApi.LoginShellHandle, processScope: CoroutineScope) {
  loginShellHandle.process.kill()
  // A timeout after one second yields null and is ignored, so cleanup still reaches the scope
  // cancellation.
  withTimeoutOrNull(1.seconds) {
    awaitExitCode(loginShellHandle)
  }
  processScope.cancel()
}
