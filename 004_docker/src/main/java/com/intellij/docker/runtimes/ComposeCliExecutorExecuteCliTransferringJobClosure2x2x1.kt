/*
 * Copies what is typed into the terminal pipe into the running process's input stream. When the
 * pipe is null, invoke returns null at once.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.agent.cli.AsyncCliProcess
import com.intellij.docker.agent.cli.ProcessResult
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import kotlinx.coroutines.CoroutineScope

// Pipes the terminal input into the running process
internal class ComposeCliExecutorExecuteCliTransferringJobClosure2x2x1(
  private val pipe: DockerTerminalPipe.WithTty?,
  private val asyncProcess: AsyncCliProcess<ProcessResult>
) : suspend (CoroutineScope) -> Unit? {

  /**
   * The result is nullable only because of the safe call, and the scope argument is unused.
   */
  override suspend fun invoke(scope: CoroutineScope): Unit? = pipe?.transferTerminalInputTo(asyncProcess.processInput)
}
