// Stand-in for the IDE platform's helpers that read a finished process's output.
package com.intellij.execution.processTools

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The process's stdout once it exits with 0; otherwise a failure with its stderr. */
suspend fun Process.getResultStdout(): Result<ByteArray> = withContext(Dispatchers.IO) {
  val stdout = inputStream.readBytes()
  val stderr = errorStream.readBytes()
  if (waitFor() == 0) Result.success(stdout) else Result.failure(IllegalStateException(String(stderr)))
}
