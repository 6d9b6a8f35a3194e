/*
 * Edits one Docker registry configuration in a settings tree, letting the user choose a registry
 * provider from a combo box whose entries pair each provider extension with its configurator
 * panel. The edited name lives in its own field, while apply copies the name, provider id and
 * panel data into the stored registry. Modification is judged by filling a scratch configuration
 * from the panel and comparing it with the stored one. A supervisor child coroutine scope,
 * cancelled when this object is disposed, runs connection tests, and each test writes its result
 * into an observable property that the status label follows.
 */
package com.intellij.docker.registry

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.installActivityListener
import com.intellij.docker.ui.utils.selectBy
import com.intellij.docker.ui.utils.wrapToLabeledComponent
import com.intellij.docker.utils.SingleTaskExecutor
import com.intellij.docker.view.registry.DockerRegistryProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.NamedConfigurable
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.remoteServer.CloudBundle
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBEmptyBorder
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.event.ItemEvent
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DockerRegistryConfigurable(
  val registry: DockerRegistryConfiguration,
  treeUpdater: Runnable?,
  isNew: Boolean) : NamedConfigurable<DockerRegistryConfiguration>(true, treeUpdater), CheckedDisposable {
  /**
   * True for a registry not yet saved, which makes isModified report a change; apply clears it.
   */
  private var isNew: Boolean
  private val myMainProvider: DockerRegistryProvider
  /**
   * Holds the edited name apart from registry.name until apply, so isModified can compare the two.
   */
  private var myRegistryName: String?
  private val myScope: CoroutineScope
  /**
   * Runs credential checks in myScope; exec takes the work and a callback that receives its
   * Result.
   */
  private val mySingleTaskExecutor: SingleTaskExecutor
  private val myRegistryModel = CollectionComboBoxModel<RegistryItem>()
  private val myContentWrapper = BorderLayoutPanel()
  private val myRegistryCombobox: ComboBox<RegistryItem> = ComboBox(myRegistryModel)
  /**
   * Status text for the test connection group; the label built in createOptionsPanel picks up each
   * later change.
   */
  private val myConnectionStatusText = AtomicProperty("")

  /**
   * Written by dispose and read by isDisposed; volatile so a read on another thread sees the
   * latest write.
   */
  @Volatile
  private var myIsDisposed = false

  init {
    this.isNew = isNew

    // New registries start with the default provider, otherwise the already configured registry provider is used.
    myMainProvider = if (isNew)
      DockerRegistryProvider.getDefaultProvider()
    else
      DockerRegistryProvider.getProvider(registry)

    this.myRegistryName = registry.name
    // A supervisor scope lets one failed child coroutine fail without cancelling the others; the
    // Disposer registration cancels the whole scope with this configurable.
    val scope = DockerMainCoroutineScopeHolder.getInstance().createChildScope(supervisor = true)
    Disposer.register(this) { scope.cancel() }
    myScope = scope
    mySingleTaskExecutor = SingleTaskExecutor(myScope)

    // Providers whose createConfigurator returns null get no combo entry; every configurator that
    // is added is disposed together with this configurable.
    for (provider in DockerRegistryProvider.EP_NAME.extensions) {
      val configurator = provider.createConfigurator() ?: continue
      Disposer.register(this, configurator)
      myRegistryModel.add(RegistryItem(provider, configurator))
    }

    // If the main provider has no configurator, nothing is selected, so no panel content is shown
    // and the later !! accesses would throw.
    myRegistryModel.selectBy { it.provider == myMainProvider }
    myRegistryModel.selected?.configurator?.let {
      val registryForComparison = registry
      it.applyRegistryToData(registryForComparison)
      refreshContent(it)
    }

    // For any provider other than the main one, the configurator is first filled from a blank
    // scratch configuration, so it does not show data belonging to another provider.
    myRegistryCombobox.addItemListener { e: ItemEvent ->
      val registryItem = e.getItem() as RegistryItem
      val configurator = registryItem.configurator
      when {
        myMainProvider == registryItem.provider -> {
          // nothing to do, data from the registry are already shown in the configurator
        }

        else -> {
          val tempRegistryConfig = RegistryForComparisonConfiguration()
          configurator.applyRegistryToData(tempRegistryConfig)
        }
      }
      refreshContent(configurator)
    }
  }

  /**
   * Checks run in order: a new registry, then a changed name, then a full comparison of the panel
   * data.
   */
  override fun isModified(): Boolean {
    when {
      isNew -> return true
      registry.name != getDisplayName() -> return true
      else -> {
        // A failing applyTo is treated as a change. A stored registry whose isPasswordSafe() is
        // false is also reported as modified, even when its fields match.
        val currentConfig = RegistryForComparisonConfiguration() // to call safe password methods
        try {
          applyTo(currentConfig)
        }
        catch (e: ConfigurationException) {
          return true
        }
        val configEqual = isConfigEqual(registry, currentConfig)
        val passwordSafe = registry.isPasswordSafe()
        return !configEqual || !passwordSafe
      }
    }
  }

  override fun isDisposed(): Boolean {
    return myIsDisposed
  }

  override fun dispose() {
    myIsDisposed = true
  }

  /**
   * Needs a selected entry; after writing, the selected provider is asked to refresh using the
   * updated registry.
   */
  override fun apply() {
    applyTo(registry)
    this.isNew = false
    val selected = myRegistryModel.selected!!
    selected.provider.refresh(registry)
  }

  /**
   * isModified passes a scratch copy here, so the stored registry stays unchanged until apply
   * passes the real one.
   */
  private fun applyTo(registry: DockerRegistryConfiguration) {
    val selected = myRegistryModel.selected!!
    registry.name = displayName
    registry.registryProviderId = selected.provider.id
    selected.configurator.applyDataToRegistry(registry)
  }

  /**
   * Reloads the panel on the EDT in the holder's scope rather than myScope. The configurator is
   * captured now, so a later change of selection does not redirect the reload.
   */
  override fun reset() {
    displayName = registry.name
    updateName()
    val selected = myRegistryModel.selected!!
    val capturedConfigurator = selected.configurator
    DockerMainCoroutineScopeHolder.getInstance().launch(
      Dispatchers.EDT + ModalityState.current().asContextElement(),
      block = { capturedConfigurator.applyRegistryToData(registry) })
  }

  override fun getDisplayName(): String? {
    return myRegistryName
  }

  override fun setDisplayName(name: String?) {
    myRegistryName = name
  }

  override fun getEditableObject(): DockerRegistryConfiguration {
    return registry
  }

  override fun getBannerSlogan(): String? {
    return registry.getName()
  }

  override fun createOptionsPanel(): JComponent {
    val mainPanel = BorderLayoutPanel()

    // A test starts whenever installActivityListener fires, and once right away. The current
    // modality travels with the launch so the EDT work can run while a modal settings dialog is
    // open.
    mainPanel.installActivityListener(this, myScope) { withContext(Dispatchers.EDT) { testConnection() } }
    myScope.launch(ModalityState.current().asContextElement()) { withContext(Dispatchers.EDT) { testConnection() } }

    mainPanel.addToTop(
      wrapToLabeledComponent(
        myRegistryCombobox,
        DockerBundle.message("DockerRegistryConfigurable.registry.text")))
    mainPanel.addToCenter(myContentWrapper)

    return panel {
      row {
        cell(mainPanel).align(Align.FILL)
      }
      group(DockerBundle.message("DockerRegistryConfigurable.test.connection.text"), false) {
        row {
          text("")
            .applyToComponent {
              myConnectionStatusText.afterChange(this@DockerRegistryConfigurable) { setText(it) }
            }
        }
      }
    }.withBorder(JBEmptyBorder(10))
  }

  private data class RegistryItem(val provider: DockerRegistryProvider, val configurator: DockerRegistryProvider.Configurator) {
    override fun toString(): String = provider.registryName
  }

  /**
   * Scratch configuration whose safe-password methods use the plain password field, and whose
   * clearing does nothing, so comparisons and tests leave stored passwords alone.
   */
  private class RegistryForComparisonConfiguration : DockerRegistryConfiguration() {
    override fun setPasswordSafe(password: String) {
      this.password = (password)
    }

    override fun getPasswordSafe(): String? {
      return this.password
    }

    override fun clearPasswordSafe() {}
  }

  /**
   * revalidate and repaint are needed after swapping Swing children, or the old panel may stay on
   * screen.
   */
  private fun refreshContent(configurator: DockerRegistryProvider.Configurator) {
    myContentWrapper.removeAll()
    myContentWrapper.addToCenter(configurator.createOptionsPanel())
    myContentWrapper.revalidate()
    myContentWrapper.repaint()
  }

  internal suspend fun testConnection() {
    val selected = myRegistryModel.selected!!
    val configurator = selected.configurator

    val tempConfig = RegistryForComparisonConfiguration()
    configurator.applyDataToRegistry(tempConfig)
    // Only Default configurators validate; for others the block yields null and counts as success.
    // A validation exception sets the cannot-connect message and skips the credential check.
    runCatching { (configurator as? DockerRegistryProvider.Configurator.Default)?.validate(tempConfig) }
      .onFailure { myConnectionStatusText.set(CloudBundle.message("cloud.status.cannot.connect", it.message ?: it.javaClass.name)) }
      .onSuccess {
        myConnectionStatusText.set(CloudBundle.message("task.title.connecting"))
        // The credential check uses the scratch copy of the panel data, so testing never writes
        // into the stored registry.
        mySingleTaskExecutor.exec({ selected.provider.checkCredentials(tempConfig) }, { result: Result<Unit> ->
          result.onSuccess {
            myConnectionStatusText.set(CloudBundle.message("cloud.status.connection.successful"))
          }.onFailure {
            // Failure can be provided by the configurator or inside checkCredentials implementation
            myConnectionStatusText.set(CloudBundle.message("cloud.status.cannot.connect", it.message ?: it.javaClass.name))
          }
        })
      }
  }
}
