// Stand-in for the host's ijent API: a session with one running agent.
package com.intellij.platform.ijent

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelPlatform
import kotlinx.coroutines.DelicateCoroutinesApi

interface IjentSession : AutoCloseable {
  enum class LogLevel { INFO, DEBUG, TRACE }

  val platform: EelPlatform
  val eventBus: IjentEventBus
  val remotePathToBinary: String

  @DelicateCoroutinesApi
  val sessionCoroutineScope: IjentScope

  fun isRunning(): Boolean
  suspend fun updateLogLevel()
  fun getIjentInstance(descriptor: EelDescriptor): IjentApi<*>
  override fun close()

  interface Posix : IjentSession {
    override fun getIjentInstance(descriptor: EelDescriptor): IjentPosixApi
  }

  interface Windows : IjentSession {
    override fun getIjentInstance(descriptor: EelDescriptor): IjentWindowsApi
  }
}

/** Running sessions and the scopes of their agent processes. */
object RunningGrpcIjentSessionsRegistryService {
  val sessions: MutableMap<IjentSession, IjentScope> = java.util.concurrent.ConcurrentHashMap()
}
