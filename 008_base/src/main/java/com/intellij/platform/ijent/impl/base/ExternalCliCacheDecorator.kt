package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelExecApi
import com.intellij.platform.ijent.IjentScope
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A CLI with an exact name exists once on the agent's machine, so it is created once and then handed out again;
 * CLIs named by a prefix are created afresh every time.
 */
internal class ExternalCliCacheDecorator(
  private val coroutineScope: IjentScope,
  private val delegate: EelExternalCliApi,
) : EelExternalCliApi {
  private val byExactName = ConcurrentHashMap<String, EelExecApi.ExternalCliEntrypoint>()
  private val mutex = Mutex()

  override suspend fun createExternalCli(options: EelExecApi.ExternalCliOptions): EelExecApi.ExternalCliEntrypoint {
    // Without an exact name nothing is cached and no lock is taken.
    val exactName = options.exactName ?: return delegate.createExternalCli(options)
    // One lock for all names keeps two callers from creating the same CLI twice. If creation
    // throws, nothing is stored and the next call tries again.
    return mutex.withLock {
      byExactName[exactName] ?: delegate.createExternalCli(options).also { byExactName[exactName] = it }
    }
  }
}
