/*
 * Fetches the remote environment variables for a given mode by calling IJent over gRPC; the
 * login-interactive-via-shell mode is handed to captureEnvViaLoginShell instead. The request
 * variant is chosen from the mode. The response's byte lines are split into UTF-8 key/value pairs,
 * and on Windows the map is made case-insensitive. Transport failures become
 * IjentUnavailableException, and a server-side error becomes EnvironmentVariablesException.
 */
package com.intellij.platform.ijent.impl.base

import com.google.protobuf.Empty
import com.intellij.platform.eel.EelExecApi.EnvironmentVariablesException
import com.intellij.platform.eel.EelExecApi.EnvironmentVariablesOptions
import com.intellij.platform.eel.EelExecApi.EnvironmentVariablesOptions.Mode
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.ijent.IjentLogger.ENV_VAR_LOG
import com.intellij.platform.ijent.IjentUnavailableException
import com.intellij.platform.ijent.impl.proto.GetEnvVariablesResponse
import com.intellij.platform.ijent.impl.proto.getEnvVariablesRequest
import com.intellij.util.containers.CollectionFactory
import io.grpc.Status
import io.grpc.StatusException
import kotlinx.coroutines.job
import java.util.concurrent.RejectedExecutionException

internal suspend fun GrpcIjentExecApiDelegate.makeEnvironmentVariables(
  mode: EnvironmentVariablesOptions.Mode,
): Map<String, String> {
  // This mode returns here before any request is built, so its branch in the builder below is
  // never reached.
  if (mode == Mode.LOGIN_INTERACTIVE_VIA_SHELL) {
    return captureEnvViaLoginShell()
  }

  try {
    val request = getEnvVariablesRequest {
      when (mode) {
        Mode.DEFAULT -> error("unreachable")
        Mode.MINIMAL -> minimal = Empty.getDefaultInstance()
        Mode.LOGIN_NON_INTERACTIVE -> nonInteractive = Empty.getDefaultInstance()
        Mode.LOGIN_INTERACTIVE -> interactive = Empty.getDefaultInstance()
        Mode.LOGIN_INTERACTIVE_VIA_SHELL -> error("unreachable — handled above")
      }
    }

    // Ask IJent for the environment variables.
    val rawResponse = try {
      ijentStub.getEnvVariables(request)
    }
    catch (err: StatusException) {
      val definitelyCause: Throwable = when (err.status.code) {
        // For CANCELLED, the scope's job is checked: if it is no longer active, its cancellation
        // cause is unwrapped and thrown; if the job is still active, a CommunicationFailure is
        // thrown instead.
        Status.Code.CANCELLED -> coroutineScope.s.coroutineContext.job
          .takeIf { !it.isActive }
          ?.getCancellationException()
          ?.let(IjentUnavailableException::unwrapFromCancellationExceptions)
        ?: IjentUnavailableException.CommunicationFailure("Connection to IJent suddenly terminated", err)

        else -> RuntimeException("Unexpected error during communication with IJent", err)
      }
      throw definitelyCause
    }
    catch (err: RejectedExecutionException) {
      // A rejected call is reported the same way as a dropped connection.
      throw IjentUnavailableException.CommunicationFailure("Connection to IJent suddenly terminated", err)
    }

    val envVars: Map<String, String> = when (rawResponse.resultCase) {
      GetEnvVariablesResponse.ResultCase.SUCCESS -> {
        // Each line is split at its first '=' byte, so "A=b=c" gives key "A" and value "b=c".
        // Empty lines are skipped, and in associate a later duplicate key overwrites an earlier
        // one.
        rawResponse.success.variablesList
          .mapNotNull { line ->
            val splitIdx = line.indexOf('='.code.toByte())
            when {
              line.isEmpty() -> null
              splitIdx < 0 -> {
                ENV_VAR_LOG.warn("Received env variable line without '=' symbol")
                ENV_VAR_LOG.trace { "The line is: ${line.toByteArray().escape()}" }
                null
              }
              else -> line.substring(0, splitIdx).toString(Charsets.UTF_8) to line.substring(splitIdx + 1, line.size).toString(Charsets.UTF_8)
            }
          }
          .associate { it }
      }
      GetEnvVariablesResponse.ResultCase.ERROR -> {
        throw EnvironmentVariablesException(rawResponse.error)
      }
      GetEnvVariablesResponse.ResultCase.RESULT_NOT_SET -> {
        error("Received an empty response for environment variables request")
      }
    }

    return when (descriptor.osFamily) {
      EelOsFamily.Posix -> envVars
      EelOsFamily.Windows -> {
        // Lookups ignore case here, so "path" finds a variable stored as "Path".
        CollectionFactory.createCaseInsensitiveStringMap(envVars)
      }
    }
  }
  catch (err: Throwable) {
    // Every failure, including those raised above, passes through unwrapFromCancellationExceptions
    // before it is rethrown.
    throw IjentUnavailableException.unwrapFromCancellationExceptions(err)
  }
}
