package com.intellij.docker.runtimes

import com.intellij.docker.agent.cli.AsyncCliProcess
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.agent.util.setWinSizeIfPty

/** Sends what the user types in the terminal to the process, until the pipe ends; nothing without a pipe. */
internal suspend fun transferJob(pipe: DockerTerminalPipe.WithTty?, process: AsyncCliProcess<*>) {
  // Without a pipe this returns at once, so the job ends immediately.
  pipe?.transferTerminalInputTo(process.processInput)
}

/** Waits until the process has ended and its output is read. */
internal suspend fun awaitProcess(process: AsyncCliProcess<*>) {
  process.await()
}

/** Passes each terminal size the pipe reports on to the process's pty, until the pipe ends; nothing without a pipe. */
internal suspend fun resizeJob(pipe: DockerTerminalPipe.WithTty?, process: AsyncCliProcess<*>) {
  // Without a pipe this returns at once. Sizes are passed on as columns first, then rows.
  pipe?.listenTerminalResizing { process.process.setWinSizeIfPty(it.columns, it.row) }
}
