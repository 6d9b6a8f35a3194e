/*
 * Exposes a POSIX child process, started through the gRPC stub, by forwarding every member to one
 * process delegate. The suspend create function starts the process and only then wraps it, so an
 * instance never exists without a delegate.
 */
package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelPosixProcess
import com.intellij.platform.eel.SafeDeferred
import com.intellij.platform.eel.channels.EelReceiveChannel
import com.intellij.platform.eel.channels.EelSendChannel
import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.impl.proto.IjentGrpcGrpcKt
import com.intellij.platform.ijent.impl.proto.StartProcessRequest

internal class GrpcIjentChildPosixProcess private constructor(
  internal val delegate: GrpcIjentChildProcessDelegate,
) : EelPosixProcess {

  companion object {
    suspend fun create(
      parentCoroutineScope: IjentScope,
      ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
      startProcessRequest: StartProcessRequest,
    ): GrpcIjentChildPosixProcess {
      val delegate = GrpcIjentChildProcessDelegate.create(parentCoroutineScope, ijentStub, startProcessRequest)
      return GrpcIjentChildPosixProcess(delegate)
    }
  }


  /**
   * These handles are taken from the delegate once, at construction. Later reads return those same
   * references without asking the delegate again.
   */
  override val pid: EelApi.Pid = delegate.pid
  override val stdin: EelSendChannel = delegate.stdin
  override val stdout: EelReceiveChannel = delegate.stdout
  override val stderr: EelReceiveChannel = delegate.stderr
  override val exitCode: SafeDeferred<Int> = delegate.exitCode

  /**
   * Passes this wrapper in, so the resulting Java process is tied to the POSIX view rather than to
   * the bare delegate.
   */
  override fun convertToJavaProcess(): Process =
    delegate.convertToJavaProcess(this)

  override suspend fun resizePty(columns: Int, rows: Int) {
    delegate.resizePty(columns, rows)
  }

  override suspend fun interrupt() {
    delegate.interrupt()
  }

  override suspend fun terminate() {
    delegate.terminate()
  }

  override suspend fun kill() {
    delegate.kill()
  }
}
