package com.intellij.docker.utils

import com.intellij.docker.agent.cli.Cli
import kotlinx.coroutines.CoroutineScope

/** Remote lookup, first try: `which <name>`. */
internal class ExecutionUtilsTryFindExePathLocateCommandClosure1x1(
  private val name: String, private val cliProvider: (String) -> Cli,
) : suspend (CoroutineScope) -> String {
  /**
   * A null path becomes an IllegalStateException, so this lookup counts as failed rather than
   * giving an empty path.
   */
  override suspend fun invoke(scope: CoroutineScope): String =
    which(name, cliProvider) ?: error("'which $name' gave no path")
}

/** Remote lookup, second try after `which` failed: the shell's `command -v <name>`. */
internal class ExecutionUtilsTryFindExePathLocateCommandClosure1x2(
  private val name: String, private val cliProvider: (String) -> Cli,
) : suspend (CoroutineScope) -> String {
  /**
   * Runs through sh -c because `command` is a shell builtin; the first output line, trimmed, is
   * the path.
   */
  override suspend fun invoke(scope: CoroutineScope): String =
    cliProvider("sh").run(arrayOf("-c", "command -v $name")) { it.first().trim() } ?: error("'command -v $name' gave no path")
}

/** Windows lookup: `where <name>.exe`. */
internal class ExecutionUtilsTryFindExePathLocateCommandClosure2x1(
  private val name: String, private val cliProvider: (String) -> Cli,
) : suspend (CoroutineScope) -> String {
  /**
   * Fails the same way as the which lookups when nothing is found.
   */
  override suspend fun invoke(scope: CoroutineScope): String =
    where(name, cliProvider) ?: error("'where $name.exe' gave no path")
}

/** Local lookup on Unix: `which <name>`. */
internal class ExecutionUtilsTryFindExePathLocateCommandClosure3x1(
  private val name: String, private val cliProvider: (String) -> Cli,
) : suspend (CoroutineScope) -> String {
  override suspend fun invoke(scope: CoroutineScope): String =
    which(name, cliProvider) ?: error("'which $name' gave no path")
}

/** Runs the caller's plain-string locate command for one name. */
internal class ExecutionUtilsTryFindExePathCurrentResultClosure1x1(
  private val locateCommand: suspend (String) -> String, private val name: String,
) : suspend (CoroutineScope) -> String {
  override suspend fun invoke(scope: CoroutineScope): String = locateCommand(name)
}
