package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.SafeDeferred
import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.IjentTunnelsWindowsApi
import com.intellij.platform.ijent.impl.proto.IjentGrpcGrpcKt

/** What the Posix and Windows APIs share. */
internal class GrpcIjentApiDelegate(
  private val coroutineScope: IjentScope,
  private val platform: EelPlatform,
  private val processExit: SafeDeferred<Unit>,
  private val ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
  private val descriptor: EelDescriptor,
) {
  /** Tunnels are a Windows-only piece here; they have no calls of their own. */
  val tunnels: IjentTunnelsWindowsApi = object : IjentTunnelsWindowsApi {}

  suspend fun waitUntilExit() {
    // Suspends until [processExit] completes, or returns at once if it already has.
    processExit.await()
  }
}
