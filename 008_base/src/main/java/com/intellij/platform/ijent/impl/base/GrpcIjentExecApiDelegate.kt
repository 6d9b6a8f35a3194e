/*
 * Runs processes and related services on an IJent endpoint over a gRPC coroutine stub, and exposes
 * external CLI entry points whose invocations stream back from the remote side. Every request
 * starts from the delegate's scope (`coroutineScope.s`), and its child scopes hold
 * environment-variable deferreds, login-shell processes and CLI entry points. `execute` merges an
 * environment prepared once at construction with the caller's variables and hands the request to a
 * caller-supplied creator. `environmentVariables` resolves per-mode deferreds through a cache,
 * with DEFAULT falling back from login to minimal. Transport failures are mapped the same way
 * everywhere: UNAVAILABLE and rejected execution become `IjentUnavailableException`, and any other
 * gRPC status becomes a `RuntimeException`.
 */
package com.intellij.platform.ijent.impl.base

import com.google.protobuf.ByteString
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelExecApi
import com.intellij.platform.eel.EelExecApi.EnvironmentVariablesOptions.Mode
import com.intellij.platform.eel.EelProcess
import com.intellij.platform.eel.EelResult
import com.intellij.platform.eel.LoginShellOptionsBuilder
import com.intellij.platform.eel.ReadResult
import com.intellij.platform.eel.channels.EelReceiveChannel
import com.intellij.platform.eel.channels.EelReceiveChannelException
import com.intellij.platform.eel.channels.EelSendApi
import com.intellij.platform.eel.channels.EelSendChannel
import com.intellij.platform.eel.fs.EelFileSystemApi
import com.intellij.platform.eel.getOrThrow
import com.intellij.platform.eel.impl.base.EelEnvironmentHousekeepingService
import com.intellij.platform.eel.impl.base.EelExecApiEnvironmentVariableCache
import com.intellij.platform.eel.impl.base.bindProcessToScopeIfSet
import com.intellij.platform.eel.impl.base.fs.EelFsResultImpl
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.provider.toEelApi
import com.intellij.platform.eel.provider.utils.EelOutputChannel
import com.intellij.platform.ijent.IjentLogger
import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.IjentUnavailableException
import com.intellij.platform.ijent.impl.proto.CreateExternalCliResponse
import com.intellij.platform.ijent.impl.proto.CreateExternalCliResponseHead
import com.intellij.platform.ijent.impl.proto.DeleteExternalCliResponse
import com.intellij.platform.ijent.impl.proto.ExternalCliLaunch
import com.intellij.platform.ijent.impl.proto.IjentGrpcGrpcKt
import com.intellij.platform.ijent.impl.proto.StartProcessRequest
import com.intellij.platform.ijent.impl.proto.createExternalCliRequest
import com.intellij.platform.ijent.impl.proto.findExeInPathRequest
import com.intellij.platform.ijent.impl.proto.pty
import com.intellij.platform.ijent.impl.proto.startProcessRequest
import com.intellij.platform.util.coroutines.childScope
import io.grpc.Status
import io.grpc.StatusException
import java.nio.ByteBuffer
import java.util.concurrent.RejectedExecutionException
import kotlin.NoWhenBranchMatchedException
import kotlin.text.Charsets
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

internal class GrpcIjentExecApiDelegate(
  val coroutineScope: IjentScope,
  internal val ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
  internal val descriptor: EelDescriptor,
  val ijentBinaryPath: EelPath?, // `null` means RemDev Ijent
) : EelExternalCliApi {
  /**
   * Started eagerly when the delegate is built and awaited by every `execute`. A failure in
   * preparation is logged and replaced by an empty map, so processes still start, just without the
   * prepared variables.
   */
  val ijentEnvironment: Deferred<Map<String, String>> = coroutineScope.s.async {
    try {
      EelEnvironmentHousekeepingService.prepareEnvironment(descriptor, coroutineScope.s)
    }
    catch (e: Exception) {
      IjentLogger.EXEC_LOG.error("Failed to set up ijent environment", e)
      emptyMap()
    }
  }
  /**
   * The cache gets its per-mode deferreds from `makeEnvironmentVariablesDeferred`, which builds
   * them lazily on the supervisor scope below.
   */
  internal val environmentVariablesCache = EelExecApiEnvironmentVariableCache(::makeEnvironmentVariablesDeferred)
  /**
   * A supervisor scope, so one failed environment computation does not cancel its sibling
   * computations.
   */
  private val environmentVariablesChildScope = coroutineScope.s.childScope("GrpcIjentExecApi.environmentVariables", supervisor = true)

  /**
   * A fixed path, parsed again on every access against this delegate's descriptor, and not looked
   * up from the user's account.
   */
  val userLoginShell: EelPath get() = EelPath.parse("/bin/sh", descriptor)

  /**
   * Builds a `StartProcessRequest` from the options and lets `processCreator` choose the concrete
   * process type. Any failure, including one from awaiting `ijentEnvironment`, is rethrown through
   * `IjentUnavailableException.unwrapFromCancellationExceptions`.
   */
  suspend fun <P : EelProcess> execute(
    builder: EelExecApi.ExecuteProcessOptions,
    processCreator: suspend (IjentScope, IjentGrpcGrpcKt.IjentGrpcCoroutineStub, StartProcessRequest) -> P,
  ): P {
    val process = try {
      val request = startProcessRequest {
        argv.add(builder.exe)
        argv.addAll(builder.args)
        // Added before the caller's variables, so for the same key `builder.env` wins over the
        // prepared ijent environment.
        env.putAll(ijentEnvironment.await())
        env.putAll(builder.env)
        builder.workingDirectory?.let { workingDirectory = it.asProtoPath() }
        // At most one of the two interaction settings may be given. Otherwise this throws
        // `IllegalArgumentException`, which the surrounding catch then passes through the unwrap.
        require(builder.interactionOptions == null || builder.ptyOrStdErrSettings == null)
        when (val interactionOptions = builder.interactionOptions ?: builder.ptyOrStdErrSettings) {
          is EelExecApi.Pty -> {
            pty = pty {
              columns = interactionOptions.columns
              rows = interactionOptions.rows
              echo = interactionOptions.echo
            }
          }
          is EelExecApi.RedirectStdErr -> {
            // STDOUT maps to `redirectStderr = true` and NULL to `false`.
            redirectStderr = when (interactionOptions.to) {
              EelExecApi.RedirectTo.STDOUT -> true
              EelExecApi.RedirectTo.NULL -> false
            }
          }

          // With neither setting, no pty is set and `redirectStderr` is left at its proto default.
          null -> Unit
        }
      }
      processCreator.invoke(coroutineScope, ijentStub, request)
    }
    catch (e: Throwable) {
      throw IjentUnavailableException.unwrapFromCancellationExceptions(e)
    }
    // Runs outside the try, so a failure while binding the process to a scope is not unwrapped.
    builder.bindProcessToScopeIfSet(process)
    return process
  }

  /**
   * Explicit modes go straight to the cache. DEFAULT asks the cache for LOGIN_NON_INTERACTIVE and
   * decides from that deferred's state.
   */
  fun environmentVariables(opts: EelExecApi.EnvironmentVariablesOptions): EelExecApi.EnvironmentVariablesDeferred {
    return when (opts.mode) {
      Mode.MINIMAL, Mode.LOGIN_NON_INTERACTIVE, Mode.LOGIN_INTERACTIVE, Mode.LOGIN_INTERACTIVE_VIA_SHELL -> {
        environmentVariablesCache.getDeferred(opts.mode, opts)
      }
      Mode.DEFAULT -> {
        val nonInteractive = environmentVariablesCache.getDeferred(Mode.LOGIN_NON_INTERACTIVE, opts)
        // An already finished deferred is decided on the spot. Failure with
        // `EnvironmentVariablesException` switches to the MINIMAL deferred, while success or any
        // other exception returns the login deferred unchanged.
        if (nonInteractive.deferred.isCompleted) {
          if (nonInteractive.deferred.getCompletionExceptionOrNull() is EelExecApi.EnvironmentVariablesException) {
            environmentVariablesCache.getDeferred(Mode.MINIMAL, opts)
          }
          else {
            nonInteractive
          }
        }
        else {
          // The login deferred is still running, so a new deferred on the supervisor scope hands
          // it to `nonInteractiveEnvironmentVariables` and the caller is not blocked here.
          EelExecApi.EnvironmentVariablesDeferred(environmentVariablesChildScope.async {
            nonInteractiveEnvironmentVariables(nonInteractive, this@GrpcIjentExecApiDelegate, opts)
          })
        }
      }
    }
  }

  /**
   * One invocation of an external CLI script. `exit` completes `exitHandle`, which
   * `attachToProcess` passes into `forwardExternalCliMessages`.
   */
  data class GrpcIjentExternalCliProcess(
    override val workingDir: EelPath,
    override val executableName: EelPath,
    override val args: List<String>,
    override val environment: Map<String, String>,
    override val pid: EelApi.Pid,
    override val stdin: EelReceiveChannel,
    override val stdout: EelSendChannel,
    override val stderr: EelSendChannel,
    private val exitHandle: CompletableDeferred<Int>,
  ) : EelExecApi.ExternalCliProcess {
    override fun exit(exitCode: Int) {
      // `complete` has no effect after the first call, so only the first exit code counts.
      exitHandle.complete(exitCode)
    }
  }

  /**
   * A registered CLI script at `path`. Its `invocations` channel yields one process per remote
   * launch, and `consumeInvocations` may run only once.
   */
  class GrpcIjentExternalCliEntrypoint private constructor(
    override val path: EelPath,
    val invocations: ReceiveChannel<EelExecApi.ExternalCliProcess>,
    private val coroutineScope: CoroutineScope,
    private val ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
  ) : EelExecApi.ExternalCliEntrypoint {
    /**
     * Used as a one-shot flag: only the first `complete` call returns true.
     */
    private val consumeGuard = CompletableDeferred<Unit>()

    /**
     * Unregisters the script on the remote side. Each non-success result case becomes an
     * `EelFsResultImpl.Error`, which `getOrThrow` raises.
     */
    suspend fun delete() {
      try {
        val result = try {
          ijentStub.deleteExternalCli(path.asProtoPath())
        }
        catch (err: StatusException) {
          if (err.status.code == Status.Code.UNAVAILABLE) {
            // If the entry point's scope is no longer active, its cancellation cause is thrown
            // after unwrapping. Otherwise the failure is reported as a `CommunicationFailure`.
            throw (coroutineScope.coroutineContext.job.takeIf { !it.isActive }
                     ?.getCancellationException()?.let { IjentUnavailableException.unwrapFromCancellationExceptions(it) }
                   ?: IjentUnavailableException.CommunicationFailure("Connection to IJent suddenly terminated", err))
          }
          else {
            throw RuntimeException("Unexpected error during communication with IJent", err)
          }
        }
        catch (err: RejectedExecutionException) {
          throw IjentUnavailableException.CommunicationFailure("Connection to IJent suddenly terminated", err)
        }
        when (result.resultCase) {
          DeleteExternalCliResponse.ResultCase.SUCCESS -> EelFsResultImpl.Ok(Unit)
          DeleteExternalCliResponse.ResultCase.ERROR_UNKNOWN_PATH -> EelFsResultImpl.Error(EelFsResultImpl.DoesNotExist(path, "Cli callback script not registered"))
          DeleteExternalCliResponse.ResultCase.ERROR_PERMISSION_DENIED -> EelFsResultImpl.Error(EelFsResultImpl.PermissionDenied(path, "Permission denied"))
          DeleteExternalCliResponse.ResultCase.ERROR_OTHER -> EelFsResultImpl.Error(EelFsResultImpl.Other(path, result.errorOther))
          DeleteExternalCliResponse.ResultCase.RESULT_NOT_SET -> EelFsResultImpl.Error(EelFsResultImpl.Other(path, "Unrecognized error response"))
          else -> throw NoWhenBranchMatchedException()
        }.getOrThrow()
      }
      catch (e: Throwable) {
        throw IjentUnavailableException.unwrapFromCancellationExceptions(e)
      }
    }

    /**
     * Runs `processor` for every invocation in its own coroutine, so invocations are handled
     * concurrently. The `Int` that `processor` returns is discarded here.
     */
    override suspend fun consumeInvocations(processor: suspend (EelExecApi.ExternalCliProcess) -> Int): Nothing {
      // A second call fails this check with `IllegalStateException` because the guard is already
      // complete.
      check(consumeGuard.complete(Unit)) { "consumeInvocations must be called only once" }
      val error = try {
        // `coroutineScope` does not return until every launched processor has finished.
        kotlinx.coroutines.coroutineScope {
          invocations.consumeEach {
            launch { processor(it) }
          }
        }
        // Reaching this line means the channel closed normally. That is turned into an error, so
        // the method can only end by throwing, as the `Nothing` return type requires.
        error("Invocations channel shouldn't be closed other way than cancelling.")
      }
      catch (e: Throwable) {
        e
      }
      // Cleanup runs under `NonCancellable`, so it also happens when the caller was cancelled. It
      // is limited to 5 seconds, and a timeout is silently ignored.
      withContext(NonCancellable) {
        withTimeoutOrNull(5.seconds) {
          consumeInvocationsCleanup(this@GrpcIjentExternalCliEntrypoint)
        }
      }
      // The original failure, not anything from cleanup, is what the caller sees.
      throw error
    }

    companion object {
      /**
       * Connects one remote launch to local channels. Bytes written to stdout/stderr go into
       * `stdoutChannel`/`stderrChannel` and are forwarded with the exit code by the cold
       * `channelFlow`. `forwardProcessMessages` collects that flow and feeds incoming data into
       * `stdin`.
       */
      internal fun attachToProcess(
        coroutineScope: CoroutineScope,
        ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
        descriptor: EelDescriptor,
        launchData: ExternalCliLaunch
      ): GrpcIjentExternalCliProcess {
        val stdoutChannel = Channel<ByteString>()
        val stderrChannel = Channel<ByteString>()
        val stdin = EelOutputChannel(false)
        val exitHandle = CompletableDeferred<Int>()
        val messagesToExternalCli = channelFlow {
          forwardExternalCliMessages(exitHandle, stdoutChannel, stderrChannel, launchData)
        }
        // Launched in the entry point's scope, so message forwarding is cancelled together with
        // that scope.
        coroutineScope.launch {
          forwardProcessMessages(coroutineScope, ijentStub, messagesToExternalCli, stdin)
        }
        val pid = PidImpl(launchData.pid.pid)
        return GrpcIjentExternalCliProcess(
          workingDir = EelPath.parse(launchData.workdir.path, descriptor),
          executableName = EelPath.parse(launchData.exeName.path, descriptor),
          args = launchData.argsList,
          environment = launchData.envMap,
          pid = pid,
          stdin = stdin.exposedSource,
          stdout = SendChannelAdapter(stdoutChannel),
          stderr = SendChannelAdapter(stderrChannel),
          exitHandle,
        )
      }

      /**
       * `produceIn` starts a producer coroutine in `coroutineScope`, which turns the remaining
       * gRPC responses into invocation processes.
       */
      private fun sendInvocations(
        coroutineScope: CoroutineScope,
        responses: ReceiveChannel<CreateExternalCliResponse>,
        ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
        descriptor: EelDescriptor,
      ): ReceiveChannel<GrpcIjentExternalCliProcess> {
        val invocations = ExternalCliInvocationsFlow(
          responses.consumeAsFlow(),
          coroutineScope,
          ijentStub,
          descriptor,
        )
        return invocations.produceIn(coroutineScope)
      }

      /**
       * Reads the head message to decide between success and failure. On success, the rest of the
       * stream becomes the entry point's invocations.
       */
      suspend fun create(
        coroutineScope: CoroutineScope,
        ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
        descriptor: EelDescriptor,
        grpcResult: Flow<CreateExternalCliResponse>,
      ): EelResult<EelExecApi.ExternalCliEntrypoint, EelFileSystemApi.CreateTemporaryEntryError> {
        // Collection of the gRPC flow starts here, in `coroutineScope`, before the head is
        // checked.
        val responses = grpcResult.produceIn(coroutineScope)
        val head = responses.receive()
        // A first message of any other kind throws `IllegalStateException` and leaves `responses`
        // uncancelled.
        check(head.messageCase == CreateExternalCliResponse.MessageCase.HEAD) { "Initial message should go first." }
        return when (head.head.resultCase) {
          CreateExternalCliResponseHead.ResultCase.SUCCESS -> {
            EelFsResultImpl.Ok(GrpcIjentExternalCliEntrypoint(
              path = EelPath.parse(head.head.success.path, descriptor),
              invocations = sendInvocations(coroutineScope, responses, ijentStub, descriptor),
              coroutineScope = coroutineScope,
              ijentStub = ijentStub))
          }
          CreateExternalCliResponseHead.ResultCase.ERROR_PERMISSION_DENIED -> {
            // Each error case cancels `responses` so the producer stops collecting the gRPC
            // stream.
            responses.cancel()
            EelFsResultImpl.Error(EelFsResultImpl.PermissionDenied(EelPath.parse(head.head.errorPermissionDenied.path, descriptor), "Permission denied"))
          }
          CreateExternalCliResponseHead.ResultCase.ERROR_OTHER -> {
            responses.cancel()
            EelFsResultImpl.Error(EelFsResultImpl.Other(
              EelPath.parse(head.head.errorOther.path.path, descriptor),
              head.head.errorOther.error
            ))
          }
          // This response carries no path, so the user's home directory is used as the path in the
          // error.
          CreateExternalCliResponseHead.ResultCase.RESULT_NOT_SET -> {
            responses.cancel()
            EelFsResultImpl.Error(EelFsResultImpl.Other(
              descriptor.toEelApi().fs.user.home,
              "incorrect response: protocol mismatch"
            ))
          }
          else -> throw NoWhenBranchMatchedException()
        }
      }
    }
  }

  /**
   * Adapts a `SendChannel<ByteString>` to `EelSendChannel`. Each `send` copies at most `limit`
   * bytes into one `ByteString`.
   */
  private class SendChannelAdapter(val channel: SendChannel<ByteString>) : EelSendChannel {
    @EelSendApi
    override suspend fun send(src: ByteBuffer) {
      // Upper bound of bytes sent in a single message.
      val limit = 96 * 1024 * 8
      // `limit` is 96 * 1024 * 8 = 786432. With 1,000,000 bytes remaining, one call copies 786432
      // and advances `src` by that much, leaving 213568 for a later send.
      channel.send(ByteString.copyFrom(src, src.remaining().coerceAtMost(limit)))
    }

    override suspend fun close(err: Throwable?) {
      channel.close(err)
    }

    override val isClosed: Boolean get() = channel.isClosedForSend

    /**
     * Heap buffers are enough, since the bytes are copied into a `ByteString` anyway.
     */
    override val prefersDirectBuffers = false
  }

  /**
   * LAZY start, so no shell or RPC work runs until someone starts or awaits the returned deferred.
   */
  private fun makeEnvironmentVariablesDeferred(mode: Mode): Deferred<Map<String, String>> =
    environmentVariablesChildScope.async(start = CoroutineStart.LAZY) {
      makeEnvironmentVariablesDeferredBlock(mode, this@GrpcIjentExecApiDelegate)
    }

  /**
   * Asks the remote side for every executable named `binaryName` on its PATH and parses each
   * returned path against the descriptor. An empty response gives an empty list.
   */
  suspend fun findExeFilesInPath(binaryName: String): List<EelPath> {
    val connectionScope = coroutineScope.s
    val result = try {
      ijentStub.findExeInPath(findExeInPathRequest { name = binaryName })
    }
    catch (err: StatusException) {
      if (err.status.code == Status.Code.UNAVAILABLE) {
        throw (connectionScope.coroutineContext.job.takeIf { !it.isActive }
                 ?.getCancellationException()?.let { IjentUnavailableException.unwrapFromCancellationExceptions(it) }
               ?: IjentUnavailableException.CommunicationFailure("Connection to IJent suddenly terminated", err))
      }
      else {
        throw RuntimeException("Unexpected error during communication with IJent", err)
      }
    }
    catch (err: RejectedExecutionException) {
      throw IjentUnavailableException.CommunicationFailure("Connection to IJent suddenly terminated", err)
    }
    return result.pathList.map { EelPath.parse(it.path, descriptor) }
  }

  suspend fun spawnLoginShell(opts: EelExecApi.LoginShellOptions): EelExecApi.LoginShellHandle {
    // A null `ijentBinaryPath` means login shells cannot be spawned, so this throws
    // `UnsupportedOperationException`.
    val ijentBinaryPath = ijentBinaryPath ?: throw UnsupportedOperationException(
      "Capturing environment variables via shell is not supported for RemDev ijent")
    val spawn = PosixLoginShellSpawn.create(opts, userLoginShell, ijentBinaryPath)
    // The spawn options go through `execute`, so the prepared environment and failure unwrapping
    // apply here too.
    val rawProcess = execute(spawn.options, spawnLoginShellRawProcess)
    return spawn.runMachinery(rawProcess.delegate, coroutineScope.s)
  }

  /**
   * Starts an interactive login shell in its own child scope and reads its environment, limited to
   * `SHELL_ENV_TIMEOUT`.
   */
  internal suspend fun captureEnvViaLoginShell(): Map<String, String> {
    // A dedicated scope ties the output drains and the later cleanup to this one capture.
    val processScope = coroutineScope.s.childScope("env-vars-via-login-shell")
    val opts = LoginShellOptionsBuilder()
      .scope(processScope)
      .interactive(true)
      .build()
    val loginShellHandle = spawnLoginShell(opts)

    // The shell's stderr and stdout are read until EOF and logged at debug level, line by line.
    processScope.launch { drainChannelToDebug(loginShellHandle.process.stderr, "stderr") }
    processScope.launch { drainChannelToDebug(loginShellHandle.process.stdout, "stdout") }

    try {
      val envVars = try {
        withTimeout(SHELL_ENV_TIMEOUT) {
          readEnvVarsFromLoginShell(loginShellHandle)
        }
      }
      catch (_: TimeoutCancellationException) {
        // The timeout is reported as `EnvironmentVariablesException`, the same exception type
        // DEFAULT mode checks for before falling back to MINIMAL.
        throw EelExecApi.EnvironmentVariablesException("Login shell env capture timed out after ${SHELL_ENV_TIMEOUT.inWholeSeconds}s")
      }
      // If a name appears twice, `associate` keeps the last value.
      return envVars.associate { it.name to it.value }
    }
    finally {
      // Cleanup is launched, not awaited, so the result or exception reaches the caller without
      // waiting for the shell to be torn down. Being in `finally`, it also runs after a timeout or
      // failure.
      processScope.launch {
        cleanUpLoginShell(loginShellHandle, processScope)
      }
    }
  }

  private companion object {
    private val SHELL_ENV_TIMEOUT: Duration = 30.seconds
  }

  /**
   * Reads `channel` in 4096-byte chunks until EOF, logging each non-blank line.
   */
  private suspend fun drainChannelToDebug(channel: EelReceiveChannel, label: String) {
    val buf = ByteBuffer.allocate(4096)
    while (true) {
      buf.clear()
      val result = try {
        channel.receive(buf)
      }
      catch (_: EelReceiveChannelException) {
        // A receive failure is treated as EOF, so the loop ends instead of throwing.
        ReadResult.EOF
      }

      if (result != ReadResult.EOF) {
        buf.flip()
        // Each chunk is decoded separately. A line or a multi-byte character split across two
        // reads is logged as two pieces.
        val text = Charsets.UTF_8.decode(buf).toString()
        text.lineSequence().filter { it.isNotBlank() }.forEach {
          IjentLogger.ENV_VAR_LOG.debug("[login-shell $label] $it")
        }
      }
      if (result == ReadResult.EOF) break
    }
  }

  /**
   * Registers a CLI script on the remote side. The entry point is created in a child scope named
   * after `options.filePrefix`.
   */
  override suspend fun createExternalCli(options: EelExecApi.ExternalCliOptions): EelExecApi.ExternalCliEntrypoint {
    try {
      val grpcResult = ijentStub.createExternalCli(createExternalCliRequest {
        filePrefix = options.filePrefix
        // A null `exactName` is sent as an empty string.
        exactName = options.exactName ?: ""
      }).catch {
        // Only stream failures are mapped here. UNAVAILABLE prefers the scope's own cancellation
        // cause when the scope is no longer active, and other exceptions pass through unchanged.
        if (it is StatusException) {
          throw (when (it.status.code) {
            Status.Code.UNAVAILABLE -> {
              (coroutineScope.s.coroutineContext.job.takeIf { !it.isActive }
                 ?.getCancellationException()?.let { IjentUnavailableException.unwrapFromCancellationExceptions(it) }
               ?: IjentUnavailableException.CommunicationFailure("Connection to IJent suddenly terminated", it))
            }
            else -> RuntimeException("Unexpected error during communication with IJent", it)
          })
        }
        else if (it is RejectedExecutionException) {
          throw IjentUnavailableException.CommunicationFailure("Connection to IJent suddenly terminated", it)
        }
        else {
          throw it
        }
      }
      // `getOrThrow` turns an error result from `create` into an exception, which the outer catch
      // then unwraps.
      return GrpcIjentExternalCliEntrypoint.create(coroutineScope.s.childScope("IjentExternalCli ${options.filePrefix}"), ijentStub, descriptor, grpcResult).getOrThrow()
    }
    catch (e: Throwable) {
      throw IjentUnavailableException.unwrapFromCancellationExceptions(e)
    }
  }
}
