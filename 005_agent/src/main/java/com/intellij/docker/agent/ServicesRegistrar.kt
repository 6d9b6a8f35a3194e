package com.intellij.docker.agent

import com.intellij.platform.eel.EelApi
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext

/**
 * Services the host hands to the agent at start (the agent has no service container of its own);
 * a service not registered yet is null.
 */
object ServicesRegistrar {
  /**
   * Keys do not override equals, so only the same Key object finds a service, not another key with
   * an equal name.
   */
  class Key<T : Any>(val name: String) {
    override fun toString(): String = name
  }

  interface AdvancedSettingsService {
    fun getBoolean(key: String): Boolean
  }

  interface RegistrySettingsService {
    fun getBoolean(key: String): Boolean
  }

  /** Gives the environment API that owns a path; null (or no service) means the local machine. */
  interface EelService {
    suspend fun getEelApi(contextPath: Path): EelApi?
  }

  /** Gives the credentials the host keeps for a registry address; null when it knows none. */
  interface DockerRegistryService {
    fun getUserData(registry: String): com.intellij.docker.agent.registry.model.DockerRegistry.Userdata?
  }

  @JvmField val EEL_SERVICE: Key<EelService> = Key("eel")
  @JvmField val ADVANCED_SETTINGS_SERVICE: Key<AdvancedSettingsService> = Key("advancedSettings")
  @JvmField val REGISTRY_SETTINGS_SERVICE: Key<RegistrySettingsService> = Key("registrySettings")
  /** Gives the host's proxy settings for outgoing HTTP. */
  @JvmField val PROXY_SETTINGS_SERVICE: Key<() -> Any?> = Key("proxySettings")
  /** Gives the host's SSL context (with the certificates it trusts). */
  @JvmField val SSL_CONTEXT_PROVIDER_SERVICE: Key<() -> SSLContext> = Key("sslContextProvider")

  @JvmField val DOCKER_REGISTRY_SERVICE: Key<DockerRegistryService> = Key("dockerRegistry")

  /**
   * A concurrent map, so registering and looking up may happen on different threads.
   */
  private val services = ConcurrentHashMap<Key<*>, Any>()

  fun <T : Any> register(key: Key<T>, service: T) {
    // Registering a key again replaces the earlier service.
    services[key] = service
  }

  /**
   * The cast is unchecked; register's T ties each service to its key's type.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> get(key: Key<T>): T? = services[key] as T?
}
