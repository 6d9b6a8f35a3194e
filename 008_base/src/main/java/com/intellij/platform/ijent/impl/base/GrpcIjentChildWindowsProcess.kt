/*
 * Adapts GrpcIjentChildProcessDelegate to EelWindowsProcess, forwarding every member to that
 * delegate. spawn waits in create until the agent has answered the start request, so a returned
 * instance always has a pid. convertToJavaProcess passes this wrapper rather than the delegate, so
 * the blocking Process view reads and signals through these forwarding members.
 */
package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelWindowsProcess
import com.intellij.platform.eel.SafeDeferred
import com.intellij.platform.eel.channels.EelReceiveChannel
import com.intellij.platform.eel.channels.EelSendChannel
import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.impl.proto.IjentGrpcGrpcKt
import com.intellij.platform.ijent.impl.proto.StartProcessRequest

/** A process on a Windows agent: the same exchange as on Posix. */
internal class GrpcIjentChildWindowsProcess private constructor(private val delegate: GrpcIjentChildProcessDelegate) : EelWindowsProcess {
  companion object {
    /**
     * The delegate's start failure propagates, so no wrapper exists for a process that failed to
     * start.
     */
    suspend fun spawn(parentCoroutineScope: IjentScope, ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub, request: StartProcessRequest): GrpcIjentChildWindowsProcess =
      GrpcIjentChildWindowsProcess(GrpcIjentChildProcessDelegate.create(parentCoroutineScope, ijentStub, request))
  }

  override val pid: EelApi.Pid = delegate.pid
  override val stdin: EelSendChannel = delegate.stdin
  override val stdout: EelReceiveChannel = delegate.stdout
  override val stderr: EelReceiveChannel = delegate.stderr
  override val exitCode: SafeDeferred<Int> = delegate.exitCode
  override fun convertToJavaProcess(): Process = delegate.convertToJavaProcess(this)
  override suspend fun resizePty(columns: Int, rows: Int) = delegate.resizePty(columns, rows)
  override suspend fun interrupt() = delegate.interrupt()
  override suspend fun terminate() = delegate.terminate()
  override suspend fun kill() = delegate.kill()
}
