/*
 * At application start, plugs IDE facilities into the Docker agent's service registry under fixed
 * keys. Advanced settings and registry flags are exposed as boolean lookups, and proxy data and
 * the certificate manager's SSL context are registered as well. The registry also gains a resolver
 * from a file path to the EEL API of its environment, and a lookup of stored registry user data by
 * address. Every registered object or function reads IDE state when it is called, not when it is
 * registered.
 */
package com.intellij.docker

import com.intellij.docker.agent.ServicesRegistrar
import com.intellij.docker.agent.ServicesRegistrar.ADVANCED_SETTINGS_SERVICE
import com.intellij.docker.agent.ServicesRegistrar.AdvancedSettingsService
import com.intellij.docker.agent.ServicesRegistrar.DOCKER_REGISTRY_SERVICE
import com.intellij.docker.agent.ServicesRegistrar.DockerRegistryService
import com.intellij.docker.agent.ServicesRegistrar.EEL_SERVICE
import com.intellij.docker.agent.ServicesRegistrar.EelService
import com.intellij.docker.agent.ServicesRegistrar.PROXY_SETTINGS_SERVICE
import com.intellij.docker.agent.ServicesRegistrar.REGISTRY_SETTINGS_SERVICE
import com.intellij.docker.agent.ServicesRegistrar.RegistrySettingsService
import com.intellij.docker.agent.ServicesRegistrar.SSL_CONTEXT_PROVIDER_SERVICE
import com.intellij.docker.agent.registry.model.DockerRegistry
import com.intellij.docker.utils.userdata
import com.intellij.docker.view.registry.DockerRegistryProvider
import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.provider.asEelPath
import com.intellij.platform.eel.provider.toEelApi
import com.intellij.util.net.ssl.CertificateManager
import java.nio.file.Path

/**
 * Registers services that needed to docker agent to work properly in the IDE.
 */
class DockerAgentServicesProviderInitializer : AppLifecycleListener {
  override fun appStarted() {
    ServicesRegistrar.register(ADVANCED_SETTINGS_SERVICE, object : AdvancedSettingsService {
      override fun getBoolean(key: String): Boolean = AdvancedSettings.getBoolean(key)
    })

    ServicesRegistrar.register(REGISTRY_SETTINGS_SERVICE, object : RegistrySettingsService {
      override fun getBoolean(key: String): Boolean = Registry.`is`(key)
    })

    ServicesRegistrar.register(PROXY_SETTINGS_SERVICE, ::getProxyData)
    // A fresh certificate manager instance and SSL context are fetched on each request.
    ServicesRegistrar.register(SSL_CONTEXT_PROVIDER_SERVICE) { CertificateManager.getInstance().sslContext }

    ServicesRegistrar.register(EEL_SERVICE, object : EelService {
      override suspend fun getEelApi(contextPath: Path): EelApi {
        // The path's EEL descriptor decides which environment's API is returned, so paths in
        // different environments can yield different APIs.
        val eelPath = contextPath.asEelPath()
        return eelPath.descriptor.toEelApi()
      }
    })

    ServicesRegistrar.register(DOCKER_REGISTRY_SERVICE, object : DockerRegistryService {
      // Only the first registry with a matching address is used, and no match yields null.
      override fun getUserData(registry: String): DockerRegistry.Userdata? =
        DockerRegistryProvider.getFirstRegistryByAddress(registry)?.userdata()
    })
  }
}
