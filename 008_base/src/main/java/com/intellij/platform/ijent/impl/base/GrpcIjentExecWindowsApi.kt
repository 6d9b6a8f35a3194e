/*
 * Implements the Windows exec API for an IJent target by forwarding calls to a
 * GrpcIjentExecApiDelegate that talks to the gRPC stub. The public constructor builds that
 * delegate, and a private constructor wraps the same delegate in an ExternalCliCacheDecorator, so
 * process spawning and external CLI creation share one delegate instance. Login shells are not
 * supported on this target.
 */
package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelExecApi
import com.intellij.platform.eel.EelExecApi.*
import com.intellij.platform.eel.EelExecWindowsApi
import com.intellij.platform.eel.EelWindowsProcess
import com.intellij.platform.eel.ExecuteProcessException
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.impl.proto.IjentGrpcGrpcKt.IjentGrpcCoroutineStub

internal class GrpcIjentExecWindowsApi private constructor(
  private val delegate: GrpcIjentExecApiDelegate,
  private val externalCliDelegate: EelExternalCliApi,
  override val descriptor: EelDescriptor,
) : EelExecWindowsApi {
  /**
   * Parses the remote IJent binary path with this descriptor into an EelPath, which the new
   * delegate receives together with the scope and stub.
   */
  constructor(
    coroutineScope: IjentScope,
    ijentStub: IjentGrpcCoroutineStub,
    descriptor: EelDescriptor,
    ijentBinaryPath: String,
  ) : this(coroutineScope, GrpcIjentExecApiDelegate(coroutineScope, ijentStub, descriptor, EelPath.parse(ijentBinaryPath, descriptor)), descriptor)

  /**
   * The scope is used only to build the ExternalCliCacheDecorator around the delegate that this
   * class also keeps.
   */
  private constructor(
    coroutineScope: IjentScope,
    delegate: GrpcIjentExecApiDelegate,
    descriptor: EelDescriptor,
  ) : this(delegate, ExternalCliCacheDecorator(coroutineScope, delegate), descriptor)

  /**
   * The delegate runs the request and hands the result to GrpcIjentChildWindowsProcess::spawn,
   * which produces the Windows process returned here.
   */
  @Throws(ExecuteProcessException::class)
  override suspend fun spawnProcess(generatedBuilder: ExecuteProcessOptions): EelWindowsProcess =
    delegate.execute(generatedBuilder, GrpcIjentChildWindowsProcess::spawn)

  override fun environmentVariables(opts: EnvironmentVariablesOptions): EnvironmentVariablesDeferred =
    delegate.environmentVariables(opts)

  override suspend fun findExeFilesInPath(binaryName: String): List<EelPath> =
    delegate.findExeFilesInPath(binaryName)

  override suspend fun getUserLoginShell(): EelPath? =
    delegate.userLoginShell

  /**
   * Always throws UnsupportedOperationException, so callers on Windows targets cannot get a login
   * shell handle.
   */
  override suspend fun spawnLoginShell(opts: LoginShellOptions): EelExecApi.LoginShellHandle {
    throw UnsupportedOperationException("spawnLoginShell is not yet implemented for Windows ijent targets")
  }

  override suspend fun createExternalCli(options: ExternalCliOptions): EelExecApi.ExternalCliEntrypoint {
    return externalCliDelegate.createExternalCli(options)
  }
}
