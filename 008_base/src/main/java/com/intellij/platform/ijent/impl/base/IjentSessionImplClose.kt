package com.intellij.platform.ijent.impl.base

import com.intellij.platform.ijent.RunningGrpcIjentSessionsRegistryService
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.cancel

/** Ends the session: the transport is released, then the agent's scope ends, which ends the agent process. */
@OptIn(DelicateCoroutinesApi::class)
internal suspend fun IjentSessionImpl.closeCoroutine() {
  // The coordinator is null outside the multi-connection mode. Its connections close before the
  // scope is cancelled.
  coordinator?.close()
  RunningGrpcIjentSessionsRegistryService.sessions.remove(this)
  sessionCoroutineScope.s.cancel("The IJent session is closed")
}
