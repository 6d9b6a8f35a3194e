package com.intellij.docker.cli

import com.intellij.execution.process.OSProcessHandler
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.provider.localEel
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope

/** Default eel of a CLI executor: the local machine. */
internal class CliExecutorClosure : suspend () -> EelApi {
  /**
   * Commands run on this host rather than on a remote or WSL machine.
   */
  override suspend fun invoke(): EelApi = localEel
}

/** Waits for the raw process to end and turns its exit code into the caller's result. */
internal class CliExecutorExecAsyncRawAwaitClosure2x2<T>(
  private val resultProducer: (Int) -> T,
  private val process: Process,
) : suspend (CoroutineScope) -> T {
  /**
   * waitFor blocks the calling thread until the process exits, with no timeout.
   */
  override suspend fun invoke(scope: CoroutineScope): T = resultProducer(process.waitFor())
}

/** Handler of a process started on a PTY: its output is one terminal stream, passed on as it comes. */
internal class CliExecutorCreateAsyncCliProcessHandlerClosure(process: Process, commandLine: String, charset: Charset?) :
  OSProcessHandler(process, commandLine, charset)
