package com.intellij.docker.agent.cli

import com.intellij.docker.agent.util.nullize
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

interface Cli {
  val exePath: String

  /**
   * Asynchronously executes a CLI command
   * @param args the command arguments
   * @param envs any add environment variables to be passed into the command
   * @param handleError a callback to handle any error output from the command process
   * @param handleOutput a callback to handle any standard output from the command process
   * @param handleTerminated a callback invoked when the command process has terminated
   * @param inputFile input text as File to be sent to the command's stdin
   * @param resultProducer a function that's invoked to create to result to return from this command given its exitCode
   * @return the process that runs the command
   */
  suspend fun <T> execAsync(
    args: List<String>,
    envs: Map<String, String> = mapOf(),
    handleError: (String) -> Unit = {},
    handleOutput: (String) -> Unit = {},
    handleTerminated: (Int) -> Unit = {},
    workDirectory: String? = null,
    inputFile: Path? = null,
    pty: PtyOptions? = null,
    resultProducer: (Int) -> T
  ): AsyncCliProcess<T>

  suspend fun <T> execAsyncRaw(
    args: List<String>,
    envs: Map<String, String> = mapOf(),
    workDirectory: String? = null,
    inputFile: Path? = null,
    pty: PtyOptions? = null,
    resultProducer: (Int) -> T
  ): AsyncCliProcess<T>

  /**
   * Convenience overload for callers who need no result value; the producer returns Unit for any
   * exit code.
   */
  suspend fun execAsync(
    args: List<String>,
    envs: Map<String, String> = mapOf(),
    handleError: (String) -> Unit = {},
    handleOutput: (String) -> Unit = {},
    handleTerminated: (Int) -> Unit = {},
    workDirectory: String? = null,
    inputFile: Path? = null,
    pty: PtyOptions? = null,
  ): AsyncCliProcess<Unit> = execAsync(args, envs, handleError, handleOutput, handleTerminated, workDirectory, inputFile, pty) {}

  suspend fun execAsyncWithResult(
    args: List<String>,
    envs: Map<String, String> = mapOf(),
    handleError: (String) -> Unit = {},
    handleOutput: (String) -> Unit = {},
    handleTerminated: (Int) -> Unit = {},
    workDirectory: String? = null,
    inputFile: Path? = null,
    pty: PtyOptions? = null,
  ): AsyncCliProcess<ProcessResult> {
    // Each call gets its own collectors, so output is never shared between two runs.
    val stdOut = LinesCollector()
    val stdErr = LinesCollector()
    // The caller's callbacks run first, then the chunk is collected; the result producer reads the
    // collected lines only after termination gives the exit code.
    return execAsync(
      args,
      envs,
      handleError.then { stdErr.processChunk(it) },
      handleOutput.then { stdOut.processChunk(it) },
      handleTerminated,
      workDirectory,
      inputFile,
      pty,
    ) { exitCode -> ProcessResult(exitCode, stdOut.lines(), stdErr.lines()) }
  }

  suspend fun getPath(path: String): Path

  data class PtyOptions(val columns: Int, val rows: Int)

  /**
   * The message prefers stderr; when stderr is empty, nullize lets it fall back to stdout instead.
   */
  class ExitCodeException(val exitCode: Int, val result: ProcessResult) :
    RuntimeException("Exit code: $exitCode, Error: " + (nullize(result.stdErr) ?: result.stdOut).joinToString("\n"))

  /**
   * Runs the command on the IO dispatcher so blocking process work stays off the caller's thread.
   */
  suspend fun <T> run(args: Array<String>, transform: (List<String>) -> T): T? {
    return withContext(Dispatchers.IO, CliRunClosure2(this, args, transform))
  }

  /**
   * Subclasses implement doExecAsync; execAsync merges the fixed environment in before delegating.
   */
  abstract class Base(override val exePath: String, private val additionalEnvs: Map<String, String>) : Cli {
    override suspend fun <T> execAsync(
      args: List<String>,
      envs: Map<String, String>,
      handleError: (String) -> Unit,
      handleOutput: (String) -> Unit,
      handleTerminated: (Int) -> Unit,
      workDirectory: String?,
      inputFile: Path?,
      pty: PtyOptions?,
      resultProducer: (Int) -> T
    ): AsyncCliProcess<T> {
      return doExecAsync(
        args,
        envs + additionalEnvs,
        handleError,
        handleOutput,
        handleTerminated,
        workDirectory,
        inputFile,
        pty,
        resultProducer
      )
    }

    protected abstract suspend fun <T> doExecAsync(
      args: List<String>,
      envs: Map<String, String> = mapOf(),
      handleError: (String) -> Unit = {},
      handleOutput: (String) -> Unit = {},
      handleTerminated: (Int) -> Unit = {},
      workDirectory: String? = null,
      inputFile: Path? = null,
      pty: PtyOptions? = null,
      resultProducer: (Int) -> T
    ): AsyncCliProcess<T>
  }
}

/**
 * Does nothing for exit code 0; any other code throws with both streams joined line by line,
 * omitting whichever is empty.
 */
fun ProcessResult.throwExceptionOnError() {
  if (this.exitCode != 0) {
    val message = buildString {
      append("Process is exited with non zero code: ${this@throwExceptionOnError.exitCode}.")
      val stdOut = this@throwExceptionOnError.stdOut.joinToString("\n")
      val stdErr = this@throwExceptionOnError.stdErr.joinToString("\n")
      if (stdOut.isNotEmpty()) append("\n\rstdout: $stdOut")
      if (stdErr.isNotEmpty()) append("\n\rstderr: $stdErr")
    }
    throw RuntimeException(message)
  }
}

/**
 * Composes two callbacks that take the same argument: this one runs first, then func, and func's
 * return value is the result.
 */
private inline fun <A : Any, B : Any?> ((A) -> Unit).then(crossinline func: (A) -> B): (A) -> B = {
  this(it)
  func(it)
}
