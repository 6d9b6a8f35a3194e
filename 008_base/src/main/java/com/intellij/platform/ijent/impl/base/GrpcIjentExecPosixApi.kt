/*
 * Provides POSIX process execution over gRPC by routing nearly every call to one exec delegate.
 * The public constructor builds that delegate, and the private one wraps the same delegate for
 * external CLI creation. The primary constructor stores both. Spawned processes come back as POSIX
 * children because the child factory is passed in on each spawn call.
 */
package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelExecApi
import com.intellij.platform.eel.EelExecPosixApi
import com.intellij.platform.eel.EelPosixProcess
import com.intellij.platform.eel.ExecuteProcessException
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.path.EelPathException
import com.intellij.platform.eel.provider.resolveEelMachine
import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.LoginShellEnvVarMode
import com.intellij.platform.ijent.loginShellEnvVarMode
import com.intellij.platform.ijent.impl.proto.IjentGrpcGrpcKt

internal class GrpcIjentExecPosixApi private constructor(
  private val delegate: GrpcIjentExecApiDelegate,
  private val externalCliDelegate: EelExternalCliApi,
  override val descriptor: EelDescriptor,
) : EelExecPosixApi {
  /**
   * If the binary path cannot be parsed for this descriptor, the delegate receives null instead of
   * the constructor failing.
   */
  constructor(
    coroutineScope: IjentScope,
    ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
    descriptor: EelDescriptor,
    ijentBinaryPath: String,
  ) : this(
    coroutineScope = coroutineScope,
    delegate = GrpcIjentExecApiDelegate(
      coroutineScope,
      ijentStub,
      descriptor, (try { EelPath.parse(ijentBinaryPath, descriptor) } catch (_: EelPathException) { null })),
    descriptor = descriptor,
  )

  /**
   * Lets the delegate be built once and then shared by both the direct calls and the external CLI
   * decorator.
   */
  private constructor(
    coroutineScope: IjentScope,
    delegate: GrpcIjentExecApiDelegate,
    descriptor: EelDescriptor,
  ) : this(
    delegate,
    ExternalCliCacheDecorator(coroutineScope, delegate),
    descriptor
  )

  @Throws(ExecuteProcessException::class)
  override suspend fun spawnProcess(generatedBuilder: EelExecApi.ExecuteProcessOptions): EelPosixProcess {
    // The delegate handles the request, and the create reference decides which process type it
    // returns.
    return delegate.execute(
      builder = generatedBuilder,
      processCreator = GrpcIjentChildPosixProcess.Companion::create,
    )
  }

  override fun environmentVariables(opts: EelExecApi.EnvironmentVariablesOptions): EelExecApi.EnvironmentVariablesDeferred =
    delegate.environmentVariables(opts)

  override suspend fun findExeFilesInPath(binaryName: String): List<EelPath> = delegate.findExeFilesInPath(binaryName)

  override suspend fun getUserLoginShell(): EelPath = delegate.userLoginShell

  override suspend fun spawnLoginShell(opts: EelExecApi.LoginShellOptions): EelExecApi.LoginShellHandle =
    delegate.spawnLoginShell(opts)

  override suspend fun createExternalCli(options: EelExecApi.ExternalCliOptions): EelExecApi.ExternalCliEntrypoint {
    return externalCliDelegate.createExternalCli(options)
  }

  override suspend fun _private_useEnvironmentVariableDefaultInFetchLoginShellEnvVariables(): Boolean {
    // The when covers both modes, so adding a mode needs a new branch here. Non-interactive login
    // yields true and interactive login yields false.
    return when (loginShellEnvVarMode(descriptor.resolveEelMachine())) {
      LoginShellEnvVarMode.LOGIN_INTERACTIVE -> false
      LoginShellEnvVarMode.LOGIN_NON_INTERACTIVE -> true
    }
  }
}
