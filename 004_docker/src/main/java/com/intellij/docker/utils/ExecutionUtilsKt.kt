package com.intellij.docker.utils

import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.agent.cli.run
import com.intellij.docker.agent.util.recoverSafeCatching
import com.intellij.docker.agent.util.safeCatching
import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.openapi.util.SystemInfo
import org.jetbrains.annotations.ApiStatus
import java.io.File

/**
 * Never returns null: when the name is not found in PATH, the bare name comes back.
 */
@ApiStatus.Internal
fun tryToFindInPath(baseName: String): String = when (val result = tryToFindInPathWithDetailedResult(baseName)) {
  is FindExeResult.Found -> result.path
  is FindExeResult.Fallback -> result.path
}

/**
 * We firstly try to locate binary by the actual name and than use fallbacks.
 */
@ApiStatus.Internal
suspend fun tryFindExePath(serviceName: String, isRemote: Boolean, cliProvider: (String) -> Cli): String? {
  return tryFindExePath(listOf(serviceName), isRemote, cliProvider)
}

@ApiStatus.Internal
suspend fun tryFindExePath(
  serviceNames: List<String>,
  isRemote: Boolean,
  cliProvider: (String) -> Cli,
): String? {
  // An empty list would leave no fallback, and the final lookup would fail.
  check(serviceNames.isNotEmpty()) { "At least one service name is expected" }

  val locateCommand: suspend (String) -> Result<String> = when {
    isRemote -> { name ->
      val which = safeCatching(ExecutionUtilsTryFindExePathLocateCommandClosure1x1(name, cliProvider))

      // On a remote host, a failing `which` is followed by a second attempt; the result of the
      // first is kept when it succeeds.
      which recoverSafeCatching ExecutionUtilsTryFindExePathLocateCommandClosure1x2(name, cliProvider)
    }

    SystemInfo.isWindows -> { name ->
      safeCatching(ExecutionUtilsTryFindExePathLocateCommandClosure2x1(name, cliProvider))
    }

    else -> { name ->
      safeCatching(ExecutionUtilsTryFindExePathLocateCommandClosure3x1(name, cliProvider))
    }
  }

  var firstFallbackResult: FindExeResult.Fallback? = null

  for (serviceName in serviceNames) {
    when (val currentResult = tryFindExePathWithDetailedResult(serviceName, isRemote, locateCommand)) {
      is FindExeResult.Found -> return currentResult.path
      is FindExeResult.Fallback -> if (firstFallbackResult == null) firstFallbackResult = currentResult
    }
  }

  // The loop always assigns a fallback unless it returned early, and the list is non-empty, so
  // this error is unreachable while both rules hold. The first name's fallback is the one returned.
  return firstFallbackResult?.path ?: error("Fallback result was expected")
}

/**
 * Lookup executable either locally or on a remote machine. Consider using overloaded functions with [cliProvider].
 */
@ApiStatus.Internal
suspend fun tryFindExePath(
  serviceNames: List<String>,
  isRemote: Boolean,
  locateCommand: suspend (String) -> String,
): String? {
  check(serviceNames.isNotEmpty()) { "At least one service name is expected" }

  var firstFallbackResult: FindExeResult.Fallback? = null
  for (serviceName in serviceNames) {
    // The plain-string command is wrapped so that any thrown exception becomes a failed Result,
    // which leads to a fallback instead of ending the search.
    when (val currentResult = tryFindExePathWithDetailedResult(serviceName, isRemote) { safeCatching(ExecutionUtilsTryFindExePathCurrentResultClosure1x1(locateCommand, it)) }) {
      is FindExeResult.Found -> return currentResult.path
      is FindExeResult.Fallback -> if (firstFallbackResult == null) firstFallbackResult = currentResult
    }
  }

  return firstFallbackResult?.path ?: error("Fallback result was expected")
}

/**
 * When the command fails to locate the binary, falls back to
 * the plain name on remote machines, to /usr/local/bin on macOS,
 * and to a PATH lookup otherwise.
 */
private suspend fun tryFindExePathWithDetailedResult(
  serviceName: String,
  isRemote: Boolean,
  locateCommand: suspend (String) -> Result<String>,
): FindExeResult {
  // A successful locate result is taken as Found without checking that the path exists; only a
  // failed command reaches the fallbacks below.
  return locateCommand(serviceName).toExeFoundResultOnSuccess().getOrElse {
    // if we failed to locate command - then fallback to a logic below
    when {
      isRemote -> FindExeResult.Fallback(serviceName)
      // On macOS no PATH lookup is made; the name is assumed to live in /usr/local/bin.
      SystemInfo.isMac -> FindExeResult.Fallback("/usr/local/bin/$serviceName")
      else -> tryToFindInPathWithDetailedResult(if (SystemInfo.isWindows) "$serviceName.exe" else serviceName)
    }
  }
}

private fun tryToFindInPathWithDetailedResult(baseName: String): FindExeResult {
  val file: File? = PathEnvironmentVariableUtil.findInPath(baseName)
  // When nothing is found in PATH, the bare name is returned so that the caller can still try to
  // run it.
  return file?.let { FindExeResult.Found(file.absolutePath) } ?: FindExeResult.Fallback(baseName)
}

suspend fun which(serviceName: String, cliProvider: (String) -> Cli): String? {
  // Only the first output line is used, so a name matching several files yields the first match.
  return cliProvider("which").run(serviceName) { it.first().trim() }
}

internal suspend fun where(serviceName: String, cliProvider: (String) -> Cli): String? {
  // The ".exe" suffix is added here, so callers pass the name without it.
  return cliProvider("where").run("$serviceName.exe") { it.first().trim() }
}

private fun Result<String>.toExeFoundResultOnSuccess(): Result<FindExeResult> {
  return map { FindExeResult.Found(it) }
}
