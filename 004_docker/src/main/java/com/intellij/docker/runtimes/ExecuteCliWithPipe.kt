/*
 * Runs a CLI command and streams its stdout and stderr into an optional terminal pipe, reporting a
 * nonzero exit code as an error. While the process runs, resizeJob and transferJob run as child
 * coroutines, and awaitProcess runs on the IO dispatcher. Both jobs are cancelled once the wait
 * ends, whether it ends normally or with an exception.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.agent.terminal.pipe.getPty
import com.intellij.docker.cli.CliExecutor
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.asNlsSafe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun executeCliWithPipe(pipe: DockerTerminalPipe.WithTty?, executor: CliExecutor, args: List<String>, envs: HashMap<String, String>, workDirectory: String): Unit =
  coroutineScope {
    // With a null pipe, all output and errors are discarded and no pty is requested.
    val process = (executor as Cli).execAsyncWithResult(
      args,
      envs,
      handleError = { pipe?.printError(it.asNlsSafe()) },
      handleOutput = { pipe?.print(it.asNlsSafe()) },
      handleTerminated = { code ->
        if (code != 0) {
          pipe?.printError(DockerBundle.message("ComposeDeploymentRuntime.process.finished.error.message", code))
        }
        pipe?.showCursor = false
      },
      workDirectory = workDirectory,
      pty = pipe?.let { getPty(it) }
    )

    val resizingJob = async { resizeJob(pipe, process) }
    val transferringJob = async { transferJob(pipe, process) }
    try {
      withContext(Dispatchers.IO) { awaitProcess(process) }
    }
    finally {
      // Without these cancels, coroutineScope would wait for both async children to finish before
      // returning.
      transferringJob.cancel()
      resizingJob.cancel()
    }
  }
