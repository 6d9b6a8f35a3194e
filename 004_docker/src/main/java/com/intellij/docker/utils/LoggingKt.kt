package com.intellij.docker.utils

import com.intellij.docker.agent.terminal.pipe.DockerMessagesPrinter
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.NonNls
import java.io.IOException
import java.io.InputStream

/**
 * Run this function immediately after [Process] created.
 *
 * This function runs background job that awaits the process completion using [asyncOnExit] and log if exit code is not 0.
 * Exit code 0 is omitted since this is common use-case.
 *
 * This function prints the stdout and stderr from the process. This is unsafe because can lead to out of memory error.
 * The process can print large data to output streams.
 */
@ApiStatus.Internal
fun Process.logNonZeroExitCode(
  scope: CoroutineScope,
  commandLineString: String,
  logger: Logger,
): Process = apply {
  // The callback reads stdout and stderr only after exit, so anything another reader has already
  // consumed from these streams will not appear in the warning.
  asyncOnExit(scope, commandLineString) { exitCode: Int ->
    if (exitCode != 0) {
      logger.warn(
        """
        Process '$commandLineString' is exited with non zero code: $exitCode
        stdout: ${inputStream.readAllSafely()}
        stderr: ${errorStream.readAllSafely()}
      """.trimIndent()
      )
    }
  }
}

/**
 * The lambda is only evaluated when debug is enabled, so building an expensive message costs
 * nothing otherwise.
 */
inline fun Logger.debug(@NonNls lazyMessage: () -> String) {
  if (isDebugEnabled) {
    debug(lazyMessage())
  }
}

/**
 * Reads the whole stream into memory with no size limit; an IOException becomes a bracketed marker
 * string so the warning is still logged.
 */
private fun InputStream.readAllSafely(): String =
  try {
    readAllBytes().toString(Charsets.UTF_8)
  }
  catch (e: IOException) {
    "[IOException] ${e.localizedMessage}"
  }

////////////////////////////////////////////////
// LoggedProcess - responsible for log the whole stdout and stderr InputStream and OutputStream that used by process

/**
 * The function that is responsible for logging the whole streams of the started process.
 * Please see [LoggedProcess] for more this [withLoggingStreamsOnTraceLevel] more info.
 *
 * The util function is:
 * - might be useful for debugging.
 * - may cause out of memory error if the process writes too much bytes to stdout or stderr.
 *
 * @param commandLine is used to create distinguished on a glance prefix in log for groups of printed input and output.
 * @param logger is Logger from the owner of this function. This log is printed on [Logger.trace] level.
 *    If the [logger] does not have TRACE enabled, the same process is returned from the function.
 * @param logPrefix uses to print different prefixes for each output messages in order to distinguish stdout from stderr
 */
fun Process.withLoggingStreamsOnTraceLevel(commandLine: List<String>, logger: Logger, logPrefix: String): Process {
  // Without TRACE the wrapper is skipped entirely, so no stream is buffered or copied.
  if (!logger.isTraceEnabled) return this
  return LoggedProcess(this, commandLine, logger, logPrefix)
}

/**
 * There is no success level, so success messages go to info; printError uses Logger.error, which
 * the platform may report as an exception.
 */
fun Logger.asDockerMessagesPrinter(): DockerMessagesPrinter = object : DockerMessagesPrinter {
  override fun printInfo(info: String) = this@asDockerMessagesPrinter.info(info)
  override fun printWarning(warning: String) = this@asDockerMessagesPrinter.warn(warning)
  override fun printError(error: String) = this@asDockerMessagesPrinter.error(error)
  override fun printSuccess(success: String) = this@asDockerMessagesPrinter.info(success)
}
