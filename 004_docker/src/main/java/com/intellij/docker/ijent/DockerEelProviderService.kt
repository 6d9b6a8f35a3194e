package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.createAgent
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.removeUserData
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One instance per application, so every caller shares the same mutex and agent cache.
 */
@Service
internal class DockerEelProviderService {
  private val mutex = Mutex()

  /**
   * Returns the cached agent if it is still connected; otherwise creates a new one.
   * If the cached agent is broken, then it will be removed from the cache before that.
   */
  suspend fun getOrCreateAgent(config: DockerCloudConfiguration): DockerAgent {
    // Holding the lock makes the check, removal and creation one step, so two callers never create
    // two agents for the same configuration.
    return mutex.withLock {
      val prev = config.cache.getUserData(AGENT_KEY)
      if (prev != null && prev.isConnected) {
        return@withLock prev
      }
      config.cache.removeUserData(AGENT_KEY)
      // Under the lock the entry was just removed, so this normally creates a fresh agent.
      return@withLock config.cache.getUserData(AGENT_KEY) ?: config.cache.putUserDataIfAbsent(AGENT_KEY, config.createAgent())
    }
  }
}
