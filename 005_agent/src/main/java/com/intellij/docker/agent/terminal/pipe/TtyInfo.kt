package com.intellij.docker.agent.terminal.pipe

import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.agent.terminal.pipe.DockerMessagesPrinter.Companion.messagesPrinter
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe.WithTty.Companion.asPipe
import kotlin.coroutines.coroutineContext
import org.slf4j.LoggerFactory

/** Prints [message] as info and hides the cursor while [block] runs. */
suspend fun <T> DockerTerminalPipe.WithTty.executeWithTtyInfo(message: String, block: suspend () -> T): T {
  printInfo(message)
  // Hidden after the message is printed, and shown again in finally even when block throws or is
  // cancelled.
  showCursor = false
  try {
    return block()
  }
  finally {
    showCursor = true
  }
}

/** [executeWithTtyInfo] on the terminal pipe that prints for the running coroutine, if there is one; else just runs [block]. */
suspend fun <T> executeWithTtyInfoIfPossible(message: String, block: suspend () -> T): T {
  // With no printer in the context, or one that is not a TTY pipe, block runs without the message.
  val pipe = coroutineContext.messagesPrinter?.asPipe() ?: return block()
  return pipe.executeWithTtyInfo(message, block)
}

/** The terminal size of the pipe for a process run in it, or null before the terminal reported one. */
fun getPty(pipe: DockerTerminalPipe): Cli.PtyOptions? =
  if (pipe.terminalColumns > 0 && pipe.terminalRows > 0) Cli.PtyOptions(pipe.terminalColumns, pipe.terminalRows) else null

/** Whether CLI output is also logged: on when the docker CLI logger is at debug level. */
fun isVerboseLoggingEnabled(): Boolean = LoggerFactory.getLogger("com.intellij.docker.cli").isDebugEnabled
