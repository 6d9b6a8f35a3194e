/*
 * Implements the Windows remote API over a gRPC coroutine stub and a session that is already
 * running. Construction wires the parts in a fixed order: process info and the user home are
 * computed once, and a shared delegate supplies exit waiting and tunnels. The exec and file system
 * objects receive the same scope, stub and descriptor. Archive operations are built on top of
 * exec, while the running check and close go straight to the session.
 */
package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelArchiveApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelExecWindowsApi
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.EelUserWindowsInfo
import com.intellij.platform.eel.SafeDeferred
import com.intellij.platform.eel.impl.base.fs.EelUserWindowsInfoImpl
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.ijent.IjentProcessInfo
import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.IjentTunnelsWindowsApi
import com.intellij.platform.ijent.IjentWindowsApi
import com.intellij.platform.ijent.fs.IjentFileSystemWindowsApi
import com.intellij.platform.ijent.impl.proto.IjentGrpcGrpcKt
import com.intellij.platform.ijent.impl.proto.IjentInfoResponse

/**
 * Presents [IjentWindowsApi] backed by gRPC [IjentGrpc] thingie.
 */
internal class GrpcIjentApiWindows(
  coroutineScope: IjentScope,
  processExit: SafeDeferred<Unit>,
  private val session: IjentSession.Windows,
  ijentInfoResponse: IjentInfoResponse,
  userHome: String,
  ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
  override val descriptor: EelDescriptor,
  override val platform: EelPlatform.Windows,
  specialRequestProcessor: IjentSpecialRequestProcessor?,
) : IjentWindowsApi {

  override val ijentProcessInfo: IjentProcessInfo =
    ijentInfoResponse.toIjentProcessInfo(session.remotePathToBinary)

  /**
   * Parses the home path against this descriptor. The fs property below receives this object, so
   * this declaration must come before it.
   */
  override val userInfo: EelUserWindowsInfo = EelUserWindowsInfoImpl(userHome = EelPath.parse(userHome, descriptor))

  /**
   * Asked of the session on every access rather than stored.
   */
  override val isRunning: Boolean
    get() = session.isRunning()

  override fun close() {
    session.close()
  }

  private val delegate = GrpcIjentApiDelegate(
    coroutineScope,
    platform,
    processExit,
    ijentStub,
    descriptor,
  )

  override suspend fun waitUntilExit() {
    delegate.waitUntilExit()
  }

  override val exec: EelExecWindowsApi = GrpcIjentExecWindowsApi(coroutineScope, ijentStub, descriptor, session.remotePathToBinary)
  override val fs: IjentFileSystemWindowsApi =
    GrpcIjentFileSystemWindowsApi(coroutineScope, userInfo, ijentStub, descriptor, specialRequestProcessor)

  /**
   * Reads the delegate created above. Moving that declaration below this line would leave the
   * delegate uninitialized here.
   */
  override val tunnels: IjentTunnelsWindowsApi = delegate.tunnels
  override val archive: EelArchiveApi = CommandLineSimulatingArchiveApi(exec)
}
