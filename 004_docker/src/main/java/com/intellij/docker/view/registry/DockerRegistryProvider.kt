/*
 * Lets registry kinds plug in as extensions: the companion finds providers registered under
 * EP_NAME, picks one for a registry configuration by its provider id, and falls back to a dummy
 * provider when none matches. Each provider keeps one browsing root per configuration object,
 * built lazily by doGetRegistryRoot and guarded by a single lock. Roots are refreshed or
 * disconnected through that cache, and asked for namespaces on a coroutine scope that hands back a
 * future. The nested Configurator pairs an options panel with copying address, username and
 * password between its fields and a registry configuration.
 */
package com.intellij.docker.view.registry

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.auth.convertToHostname
import com.intellij.docker.agent.registry.model.DockerRegistry
import com.intellij.docker.agent.util.WebAddress
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.registry.DockerRegistryManager
import com.intellij.docker.ui.utils.bindText
import com.intellij.docker.view.registry.node.DockerNamespaceNode
import com.intellij.docker.view.registry.node.DockerRegistryRoot
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.concurrency.SynchronizedClearableLazy
import com.intellij.util.text.nullize
import java.util.IdentityHashMap
import java.util.concurrent.CompletableFuture
import javax.swing.JComponent
import kotlinx.coroutines.future.future
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
abstract class DockerRegistryProvider {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<DockerRegistryProvider> =
      ExtensionPointName.create("com.intellij.docker.registry.provider")

    @JvmStatic
    fun getDefaultProvider(): DockerRegistryProvider {
      // The non-null assertion throws NullPointerException when no registered extension is a
      // DockerHubRegistryProvider.
      return EP_NAME.extensionList.firstOrNull { it is DockerHubRegistryProvider }!!
    }

    fun getProvider(registry: DockerRegistryConfiguration): DockerRegistryProvider {
      // The first applicable provider in extension order wins; on a miss a new
      // DockerDummyRegistryProvider is created per call, so its cache is not shared between calls.
      return EP_NAME.extensionList.firstOrNull { it.isApplicableTo(registry) } ?: DockerDummyRegistryProvider()
    }

    fun removeRegistryRoot(registry: DockerRegistryConfiguration) {
      for (registryProvider in EP_NAME.extensionList) {
        // Every provider is asked, not only the applicable one, so a cached root for this
        // configuration object is dropped whichever provider holds it.
        registryProvider.removeRegistryRoot(registry)
      }
    }

    fun getRegistryRoot(registry: DockerRegistryConfiguration): DockerRegistryRoot? {
      return getProvider(registry).getRegistryRoot(registry)
    }

    /**
     * Extension order decides ties; each provider only matches registries whose provider id equals
     * its own.
     */
    fun getFirstRegistryByAddress(address: String): DockerRegistryConfiguration? {
      for (provider in EP_NAME.extensionList) {
        provider.getRegistryByAddress(address)?.let {
          return it
        }
      }
      return null
    }
  }

  abstract val id: String
  abstract val registryName: String
  abstract fun createConfigurator(): Configurator?

  open fun isApplicableTo(registry: DockerRegistryConfiguration): Boolean {
    return registry.registryProviderId == id
  }

  protected abstract fun doGetRegistryRoot(registry: DockerRegistryConfiguration): DockerRegistryRoot?

  private val myCache = IdentityHashMap<DockerRegistryConfiguration, DockerRegistryRoot?>()

  /**
   * Guards myCache, which is keyed by object identity, so two equal but distinct configuration
   * objects get separate roots.
   */
  private val myLock = Any()

  fun getAllRegistryNodes(): List<DockerRegistryRoot> {
    synchronized(myLock) {
      // Copies under the lock and skips null entries left by providers that could not build a
      // root.
      return myCache.values.filterNotNull().toList()
    }
  }

  open suspend fun checkCredentials(registry: DockerRegistryConfiguration) {
    // Builds a fresh root instead of using the cache, and the finally block disconnects it even
    // when the check throws; missing username or password are sent as empty strings.
    val root = doGetRegistryRoot(registry) ?: return
    try {
      val userData = DockerRegistry.Userdata(registry.username ?: "", registry.passwordSafe ?: "")
      root.checkCredentials(userData)
    }
    finally {
      root.disconnect()
    }
  }

  fun removeRegistryRoot(registry: DockerRegistryConfiguration) {
    // Removes and disconnects the cached root; does nothing when none is cached.
    myCache.remove(registry)?.disconnect()
  }

  fun getRegistryRoot(registry: DockerRegistryConfiguration): DockerRegistryRoot? {
    synchronized(myLock) {
      // getOrPut treats a stored null like a missing key, so for providers yielding no root the
      // builder runs again on every call, and it runs while the lock is held.
      return myCache.getOrPut(registry) {
        // providers that cannot browse a registry yield no root
        try {
          doGetRegistryRoot(registry)
        }
        catch (_: UnsupportedOperationException) {
          null
        }
      }
    }
  }

  fun getRegistryByAddress(address: String): DockerRegistryConfiguration? {
    val registryManager = DockerRegistryManager.getInstance()
    return registryManager.registries.find {
      WebAddress(it.address).equalsWithoutProtocol(address) && it.registryProviderId == id
    }
  }

  fun refresh(registry: DockerRegistryConfiguration) {
    synchronized(myLock) {
      // Only refreshes a root that is already cached; never builds one.
      val root = myCache[registry]
      root?.refresh()
    }
  }

  fun getNamespacesFor(registry: DockerRegistryConfiguration): CompletableFuture<List<DockerNamespaceNode>> {
    return DockerMainCoroutineScopeHolder.getInstance().future {
      // Runs on the shared Docker coroutine scope; a registry without a root completes the future
      // with an empty list.
      getRegistryRoot(registry)?.getNamespaceNodes() ?: emptyList()
    }
  }

  open fun getAuthServerAddress(registryAddress: String?): String? {
    // A null address yields null.
    return registryAddress?.let { convertToHostname(it) }
  }

  interface Configurator : Disposable {
    fun getDefaultAddress(): String?

    fun createOptionsPanel(): JComponent
    fun applyDataToRegistry(registry: DockerRegistryConfiguration)
    fun applyRegistryToData(registry: DockerRegistryConfiguration)

    /**
     * Holds the form state in three string properties that the panel's text fields are bound to.
     */
    open class Default(
      private val isAddressEditable: Boolean = true,
      private val isUsernameVisible: Boolean = true,
      /**
       * Custom label for the password field
       */
      private val passwordLabel: String = DockerBundle.message("DockerRegistryConfigurable.password.text"),
      private val defaultAddress: String? = null
    ) : Configurator {
      protected var password: String = ""
      protected var address: String = ""
      protected var username: String = ""

      companion object {
        @JvmStatic
        protected fun defaultPasswordValidation(password: String?) {
          if (password.isNullOrBlank()) {
            throw RuntimeConfigurationException(DockerBundle.message("DockerRegistryConfigurable.error.password.required"))
          }
        }

        protected fun defaultUsernameValidation(username: String?) {
          if (username.isNullOrBlank()) {
            throw RuntimeConfigurationException(DockerBundle.message("DockerRegistryConfigurable.error.username.required"))
          }
        }
      }

      // Built on the first createOptionsPanel call and cleared by dispose, so a later call builds
      // a new panel; the username row is left out when isUsernameVisible is false, and the address
      // field is disabled when isAddressEditable is false.
      private val myPanel: SynchronizedClearableLazy<DialogPanel> = SynchronizedClearableLazy {
        panel {
          row {
            val cell = textField()
            cell.label(DockerBundle.message("DockerRegistryConfigurable.address.text"))
              .enabled(isAddressEditable)
              .align(Align.FILL).component.bindText(::address, this@Default)
          }.layout(RowLayout.PARENT_GRID)
          if (isUsernameVisible) {
            row {
              val cell = textField()
              cell.label(DockerBundle.message("DockerRegistryConfigurable.username.text"))
                .align(Align.FILL).component.bindText(::username, this@Default)
            }.layout(RowLayout.PARENT_GRID)
          }

          row {
            passwordField().label(passwordLabel).align(Align.FILL).component.bindText(::password, this@Default)
          }.layout(RowLayout.PARENT_GRID)
        }
      }

      override fun getDefaultAddress(): String? = defaultAddress

      // Username is checked before password, and either being null or blank throws
      // RuntimeConfigurationException.
      internal open fun validate(registry: DockerRegistryConfiguration) {
        defaultUsernameValidation(registry.username)
        defaultPasswordValidation(registry.password)
      }

      final override fun applyRegistryToData(registry: DockerRegistryConfiguration) {
        password = registry.passwordSafe ?: ""
        // nullize(true) treats a blank address as missing, so "  " falls back to the default
        // address, then to "".
        address = registry.address.nullize(true) ?: getDefaultAddress() ?: ""
        username = registry.username ?: ""
      }

      final override fun applyDataToRegistry(registry: DockerRegistryConfiguration) {
        // All three values are written back unconditionally, so empty fields become empty strings
        // on the registry.
        registry.address = address
        registry.username = username
        registry.passwordSafe = password
      }

      final override fun dispose() {
        myPanel.drop()
      }

      final override fun createOptionsPanel(): JComponent {
        return myPanel.value
      }
    }
  }
}
