// Stand-in for the host's eel implementation: per-mode cache of environment variables, the prepared environment, process scopes.
package com.intellij.platform.eel.impl.base

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelExecApi
import com.intellij.platform.eel.EelProcess
import com.intellij.platform.eel.SafeDeferred
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EelExecApiEnvironmentVariableCache(private val factory: (EelExecApi.EnvironmentVariablesOptions.Mode) -> Deferred<Map<String, String>>) {
  private val cache = ConcurrentHashMap<EelExecApi.EnvironmentVariablesOptions.Mode, Deferred<Map<String, String>>>()

  /** One capture per mode, kept with its result or failure. */
  fun getDeferred(mode: EelExecApi.EnvironmentVariablesOptions.Mode, opts: EelExecApi.EnvironmentVariablesOptions): EelExecApi.EnvironmentVariablesDeferred {
    val deferred = cache.computeIfAbsent(mode, factory)
    deferred.start()
    return EelExecApi.EnvironmentVariablesDeferred(deferred)
  }
}

object EelEnvironmentHousekeepingService {
  /** Variables the host adds to every process on the machine: none in the console host. */
  suspend fun prepareEnvironment(descriptor: EelDescriptor, scope: CoroutineScope): Map<String, String> = emptyMap()
}

/** Kills the process when the scope given in the options ends. */
fun EelExecApi.ExecuteProcessOptions.bindProcessToScopeIfSet(process: EelProcess) {
  val scope = scope ?: return
  scope.launch {
    try {
      process.exitCode.await()
    }
    finally {
      if (process.exitCode.state == SafeDeferred.State.Active) withContext(NonCancellable) { process.kill() }
    }
  }
}
