/*
 * Forwards terminal resize events from the optional pipe to the running process, so its window
 * size follows the terminal when the process has a pty. When the pipe is null, nothing is listened
 * to.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.agent.cli.AsyncCliProcess
import com.intellij.docker.agent.cli.ProcessResult
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.agent.util.setWinSizeIfPty
import kotlinx.coroutines.CoroutineScope

// Forwards terminal size changes to the pty of the running process
internal class ComposeCliExecutorExecuteCliResizingJobClosure2x2x1(
  private val pipe: DockerTerminalPipe.WithTty?,
  private val asyncProcess: AsyncCliProcess<ProcessResult>
) : suspend (CoroutineScope) -> Unit? {

  override suspend fun invoke(scope: CoroutineScope): Unit? = pipe?.listenTerminalResizing {
    // Each event's columns and row values pass straight through unchanged.
    asyncProcess.process.setWinSizeIfPty(it.columns, it.row)
  }
}
