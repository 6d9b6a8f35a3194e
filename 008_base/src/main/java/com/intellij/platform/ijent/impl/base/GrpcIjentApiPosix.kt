/*
 * Assembles the Posix agent API from one session and one gRPC stub. Process info and the user's
 * home come from the agent's info response and the userHome string. Liveness and close go straight
 * to the session, and waiting for exit goes through the shared GrpcIjentApiDelegate. Exec is a
 * GrpcIjentExecPosixApi bound to the same scope, stub, descriptor and remote binary path.
 */
package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelExecPosixApi
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.EelUserPosixInfo
import com.intellij.platform.eel.SafeDeferred
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.platform.ijent.IjentProcessInfo
import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.impl.base.transport.IjentTransportCoordinator
import com.intellij.platform.ijent.impl.proto.IjentGrpcGrpcKt
import com.intellij.platform.ijent.impl.proto.IjentInfoResponse

/**
 * Presents [IjentPosixApi] backed by the agent's gRPC service.
 */
internal class GrpcIjentApiPosix(
  coroutineScope: IjentScope,
  specialRequestProcessor: IjentSpecialRequestProcessor?,
  processExit: SafeDeferred<Unit>,
  private val session: IjentSession.Posix,
  ijentInfoResponse: IjentInfoResponse,
  userHome: String,
  ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
  override val descriptor: EelDescriptor,
  override val platform: EelPlatform.Posix,
  coordinator: IjentTransportCoordinator?,
) : IjentPosixApi {
  /**
   * The session's remote binary path is combined with the info response into the process info.
   */
  override val ijentProcessInfo: IjentProcessInfo = ijentInfoResponse.toIjentProcessInfo(session.remotePathToBinary)

  override val userInfo: EelUserPosixInfo = object : EelUserPosixInfo {
    // Parsed once at construction, with descriptor tying the path to this agent.
    override val home: EelPath = EelPath.parse(userHome, descriptor)
  }

  override val isRunning: Boolean
    get() = session.isRunning()

  override fun close() {
    session.close()
  }

  private val delegate = GrpcIjentApiDelegate(coroutineScope, platform, processExit, ijentStub, descriptor)

  override suspend fun waitUntilExit() {
    delegate.waitUntilExit()
  }

  /**
   * Exec shares the stub and the session's binary path with ijentProcessInfo, so both describe the
   * same running agent.
   */
  override val exec: EelExecPosixApi = GrpcIjentExecPosixApi(coroutineScope, ijentStub, descriptor, session.remotePathToBinary)
}
