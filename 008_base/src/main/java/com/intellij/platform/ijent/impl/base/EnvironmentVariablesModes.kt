package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelExecApi
import com.intellij.platform.eel.EelExecApi.EnvironmentVariablesOptions.Mode

/** DEFAULT: the login shell's variables, or the minimal ones when the login shell can't give them. */
internal suspend fun nonInteractiveEnvironmentVariables(
  nonInteractive: EelExecApi.EnvironmentVariablesDeferred,
  delegate: GrpcIjentExecApiDelegate,
  opts: EelExecApi.EnvironmentVariablesOptions,
): Map<String, String> =
  try {
    // Errors other than EnvironmentVariablesException, cancellation included, propagate.
    nonInteractive.deferred.await()
  }
  catch (_: EelExecApi.EnvironmentVariablesException) {
    // The fallback goes through the cache with the same options, so MINIMAL is computed once and
    // then shared.
    delegate.environmentVariablesCache.getDeferred(Mode.MINIMAL, opts).deferred.await()
  }

internal suspend fun makeEnvironmentVariablesDeferredBlock(mode: Mode, delegate: GrpcIjentExecApiDelegate): Map<String, String> =
  delegate.makeEnvironmentVariables(mode)
