package com.intellij.docker.utils

import com.intellij.execution.process.KillableProcessHandler
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/** Stops a process that has no handler of its own: asked to end first, killed if it can't be asked. */
fun destroyProcess(process: Process, commandLineString: String, charset: Charset?) {
  KillableProcessHandler(process, commandLineString, charset).destroyProcess()
}

/** Calls [onExit] with the exit code once the process has ended, in [scope]. */
fun Process.asyncOnExit(scope: CoroutineScope, commandLineString: String, onExit: (Int) -> Unit): Job =
  scope.launch(Dispatchers.IO + CoroutineName("waiting for '$commandLineString'")) {
    // runInterruptible lets cancelling the job interrupt waitFor; onExit is then not called.
    onExit(runInterruptible { waitFor() })
  }
