/*
 * Provides the Docker connection settings editor, which joins contributed connection configurators
 * to a DockerCloudConfiguration. createComponent builds the panel and calls configurePlaceHolders,
 * which starts a coroutine on the EDT; when that job ends, connection checks are enabled and reset
 * runs. myContributedData holds each configurator's radio button and editor, and the entry whose
 * radio button is selected is the one isModified, apply and the connection test act on.
 * myCurrentExecutablesEditor follows that selection, or falls back to the Docker executable
 * editor, and is always applied before the selected configurator's editor. Every coroutine runs in
 * myScope, which dispose cancels.
 */
package com.intellij.docker.settings

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.connection.DockerConnectionConfigurator
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.ComplementaryCardPanel
import com.intellij.docker.ui.utils.asNlsSafe
import com.intellij.docker.ui.utils.installActivityListener
import com.intellij.docker.ui.utils.newCardPanel
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.icons.AllIcons
import com.intellij.ide.IdeBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.remoteServer.CloudBundle
import com.intellij.remoteServer.RemoteServerConfigurable
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.HelpIdAwareLinkListener
import com.intellij.ui.components.Badge
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Placeholder
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.actionButton
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.ui.JBEmptyBorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Supplier
import javax.swing.JComponent

/**
 * Configurable for Docker cloud connections.
 *
 * It serves as an intermediate between [DockerConnectionConfigurator] EPs and [DockerCloudConfiguration].
 */
class DockerConnectionConfigurable(
  containerManagementTool: ContainerManagementTool?,
  internal val configuration: DockerCloudConfiguration,
  internal val project: Project?,
) : RemoteServerConfigurable(), CheckedDisposable {
  /**
   * Supervisor child scope shared with the executable editor and the configurator context; dispose
   * cancels it, which stops every coroutine launched through it.
   */
  private val myScope: CoroutineScope = DockerMainCoroutineScopeHolder.getInstance().createChildScope(supervisor = true)
  private val myPathMappingEditor: DockerPathMappingEditor = DockerPathMappingEditor(project)
  /**
   * Keyed by configurator id; the LinkedHashMap keeps insertion order, but rows are displayed in
   * the order of each entry's index.
   */
  internal val myContributedData: MutableMap<String, ConfiguratorData> = LinkedHashMap()
  /**
   * Read by the status text row, which copies each new value into its component.
   */
  private val myConnectionStatusText: AtomicProperty<String> = AtomicProperty<String>("")
  /**
   * Fallback executables editor, registered as a child disposable so it is disposed with this
   * configurable.
   */
  private val myDockerExecutableEditor: DockerConnectionConfigurator.DockerContributedExecutableEditor =
    DockerConnectionConfigurator.DockerContributedExecutableEditor(project, myScope, DockerConnectionConfigurableMyDockerExecutableEditorClosure(this)).apply {
      Disposer.register(this@DockerConnectionConfigurable, this)
    }
  /**
   * Looked up in reset by the stored configurator id; an id with no entry falls back to
   * myDockerExecutableEditor.
   */
  internal val myContributedExecutableEditors: MutableMap<String, DockerConnectionConfigurator.ContributedExecutableEditor> = LinkedHashMap<String, DockerConnectionConfigurator.ContributedExecutableEditor>()
  /**
   * isModified checks this editor first, and apply writes it before the selected configurator's
   * editor.
   */
  private var myCurrentExecutablesEditor: DockerConnectionConfigurator.ContributedExecutableEditor = myDockerExecutableEditor
  /**
   * While false, the loading row stays visible.
   */
  internal val myPathsPanelIsVisible: AtomicBooleanProperty = AtomicBooleanProperty(false)
  internal val myProgressIconHolder: JBLabel = JBLabel(AnimatedIcon.Default.INSTANCE)
  /**
   * False until the loading job completes, so updateConnectionComponentsAvailability starts no
   * connection test before then.
   */
  internal var myCanCheckConnection: Boolean = false
  internal val myInProgressConfiguratorsSet: DockerConnectionConfigurableMyInProgressConfiguratorsSetClosure = DockerConnectionConfigurableMyInProgressConfiguratorsSetClosure(this)
  internal val myConfiguratorContext: DockerConnectionConfigurator.ConfiguratorContext =
    DockerConnectionConfigurator.ConfiguratorContext(myScope, containerManagementTool, project)

  /**
   * Builds the settings panel; the main placeholder and its disposable are held in
   * AtomicReferences so the closures created here and refillMainPlaceHolder can replace them
   * later.
   */
  override fun createComponent(): JComponent {
    val configurators = ArrayList<DockerConnectionConfigurator>(DockerConnectionConfigurator.EP_NAME.getExtensionList())
    val executablesPlaceHolderObject = newCardPanel()
    val executablesPlaceHolder = executablesPlaceHolderObject.panel
    val mainPlaceholder = AtomicReference<Placeholder?>()
    val mainPlaceholderDisposable = AtomicReference<CheckedDisposable?>()
    // refillMainPlaceHolder disposes the stored disposable with a non-null assertion, so one must
    // exist before the first refill.
    val disposable = Disposer.newCheckedDisposable(this)
    mainPlaceholderDisposable.set(disposable)
    // The listener is tied to this configurable and runs its closure on the EDT.
    installActivityListener(executablesPlaceHolder, this@DockerConnectionConfigurable, myScope, {
      withContext(Dispatchers.EDT, DockerConnectionConfigurableCreateComponentClosure1x1(this@DockerConnectionConfigurable))
    })
    val rootPanel = panel {
      configurePlaceHolders(executablesPlaceHolderObject, configurators, mainPlaceholder, mainPlaceholderDisposable)
      row {
        icon(AnimatedIcon.Default.INSTANCE).gap(RightGap.SMALL)
        comment(DockerBundle.message("Loading.label"))
      }.visibleIf(myPathsPanelIsVisible.not())
      row {
        cell(executablesPlaceHolder)
      }
      row {
        label(DockerBundle.message("DockerCloudConfigurable.connect.daemon.text")).resizableColumn()
        cell(myProgressIconHolder)
        val supplier = Supplier { IdeBundle.message("action.refresh") }
        val icon = AllIcons.Actions.Refresh
        // The refresh closure receives the same placeholders, card panel and configurator list as
        // the initial load.
        actionButton(DockerConnectionConfigurableCreateComponentClosure2x3x1(this@DockerConnectionConfigurable, executablesPlaceHolder,
                                                                              mainPlaceholderDisposable, mainPlaceholder,
                                                                              executablesPlaceHolderObject, configurators, supplier, icon))
      }
      row {
        // refillMainPlaceHolder throws UninitializedPropertyAccessException if it runs before this
        // assignment.
        mainPlaceholder.set(placeholder().align(AlignX.FILL))
      }
      row {
        text("").applyToComponent {
          addHyperlinkListener(HelpIdAwareLinkListener.getInstance())
          // The listener is registered with this configurable as its disposable, so it stops
          // updating the text once the configurable is disposed.
          myConnectionStatusText.afterChange(this@DockerConnectionConfigurable) { it: String -> setText(it.asNlsSafe()) }
        }
      }
      row {
        cell(myPathMappingEditor.panel).align(Align.FILL)
      }
    }.withBorder(JBEmptyBorder(10))
    return rootPanel
  }

  /**
   * Only the first selected radio button decides: a selected id that differs from the stored one
   * counts as modified, for example stored A with B selected; the same id compares its editor and
   * the path mappings.
   */
  override fun isModified(): Boolean {
    if (myCurrentExecutablesEditor.isModified(configuration)) return true
    for ((id, data) in myContributedData) {
      if (data.radioButton.isSelected) {
        // Throws if the selected id no longer resolves to a configurator.
        val configurator = DockerConnectionConfigurator.findById(id)!!
        if (id != configuration.customConfiguratorId) return true
        // equalsIdentity compares elements by reference, so a list with equal but newly created
        // mappings counts as modified.
        return configurator.isEditorModified(data.editor as SettingsEditor<DockerCloudConfiguration>, configuration) ||
               !ContainerUtil.equalsIdentity(myPathMappingEditor.getItems(), configuration.pathMappings)
      }
    }
    // Reached when the executables editor is unchanged and no radio button is selected.
    return false
  }

  override fun apply() {
    // With no radio button selected no configurator can claim the configuration, so the error is
    // raised before anything is written.
    if (myContributedData.values.none { it.radioButton.isSelected }) {
      throw RuntimeConfigurationError(DockerBundle.message("DockerCloudConfigurable.error.connectionNotSpecified"))
    }
    // These fields are cleared first so any field the selected editors do not set ends up empty
    // instead of keeping its old value.
    configuration.apiUrl = ""
    configuration.certificatesPath = null
    configuration.customConfiguratorId = null
    // Applied before the configurator editor, so the configurator's values win wherever both set
    // the same field.
    myCurrentExecutablesEditor.applyTo(configuration)
    // If several radio buttons were selected, the last one in map order would set the stored id.
    for ((id, data) in myContributedData) {
      if (data.radioButton.isSelected) {
        data.editor.applyTo(configuration)
        configuration.customConfiguratorId = id
      }
    }
    // List.copyOf stores an unmodifiable snapshot and throws on a null element.
    configuration.pathMappings = java.util.List.copyOf(myPathMappingEditor.getItems())
    // Called only after every field has been written.
    configuration.dropCache()
  }

  override fun reset() {
    val customConfiguratorId = configuration.customConfiguratorId
    // The executables editor is chosen by the stored id; a null id or an id without a contributed
    // editor uses the Docker editor.
    myCurrentExecutablesEditor = if (customConfiguratorId != null) {
      myContributedExecutableEditors[customConfiguratorId] ?: myDockerExecutableEditor
    }
    else {
      myDockerExecutableEditor
    }
    if (customConfiguratorId != null) {
      myContributedData[customConfiguratorId]?.let { data: ConfiguratorData ->
        data.radioButton.setSelected(configuration.isVisibleInProject(project))
        data.editor.resetFrom(configuration)
      }
    }
    // The other editors are reset from the same configuration too, so switching the selection
    // shows values taken from it.
    for ((id, data) in myContributedData) {
      if (id == customConfiguratorId) {
        continue
      }
      data.editor.resetFrom(configuration)
    }
    myPathMappingEditor.setItems(configuration.pathMappings)
    myCurrentExecutablesEditor.resetFrom(configuration)
    // Runs after the executables editor is reset, so a connection test started here reads that
    // editor's restored values.
    updateConnectionComponentsAvailability()
  }

  @RequiresEdt
  internal fun updateConnectionComponentsAvailability() {
    // Every editor learns its selection state, even while connection checks are still disabled.
    for ((_, configuratorData) in myContributedData) {
      configuratorData.editor.setEditorIsSelected(configuratorData.radioButton.isSelected())
    }
    if (!myCanCheckConnection) return
    // With no selection no test runs, and the status text keeps its last value.
    val selectedItem = myContributedData.entries.firstOrNull { it.value.radioButton.isSelected() } ?: return
    val id = selectedItem.key
    val data = selectedItem.value
    // A throwaway configuration, so a test never writes into the stored one.
    val temporaryConfiguration = DockerCloudConfiguration()
    temporaryConfiguration.customConfiguratorId = id
    // Stays null when there is no project or no project file path.
    temporaryConfiguration.contextPath = project?.getProjectFilePath()?.let { Path.of(it) }
    // the executables editor is applied first, the selected configurator's editor is applied on top of it
    myCurrentExecutablesEditor.applyTo(temporaryConfiguration)
    // A failing editor apply, such as a validation error, becomes a cannot-connect status instead
    // of a test.
    val result = runCatching { data.editor.applyTo(temporaryConfiguration) }
    result.exceptionOrNull()?.let { err -> myConnectionStatusText.set(CloudBundle.message("cloud.status.cannot.connect", err)) }
    result.onSuccess { testConnectionOn(temporaryConfiguration) }
  }

  /**
   * Always returns false; connection status comes from testConnectionOn instead.
   */
  override fun canCheckConnection(): Boolean {
    return false
  }

  val isVisibleInProject: Boolean
    /**
     * @return true if the configuration is visible in this project, false otherwise.
     */
    get() {
      val customConfiguratorId = configuration.customConfiguratorId
      return if (customConfiguratorId != null) {
        // A configurator that is found decides visibility for this configuration and project.
        val configurator = DockerConnectionConfigurator.findById(customConfiguratorId)
        // A configurator that can no longer be found makes the configuration invisible.
        if (configurator == null) false else configurator.isApplicableTo(configuration, project)
      }
      else {
        true
      }
    }

  internal fun updateCurrentExecutablesEditor(executablesPlaceHolderObject: ComplementaryCardPanel, data: ConfiguratorData?) {
    // A null entry, or a configurator without its own executables editor, switches back to the
    // Docker editor.
    myCurrentExecutablesEditor = data?.executableEditor ?: myDockerExecutableEditor
    // The non-null assertion throws if the chosen editor has no component.
    executablesPlaceHolderObject.show((data?.executableEditor?.getComponent() ?: myDockerExecutableEditor.getComponent())!!)
  }

  /**
   * Rebuilds the radio-button list of contributed configurators inside the main placeholder.
   */
  internal fun refillMainPlaceHolder(
    mainPlaceholder: AtomicReference<Placeholder?>,
    mainPlaceholderDisposable: AtomicReference<CheckedDisposable?>,
    executablesPlaceHolderObject: ComplementaryCardPanel,
  ) {
    // Sorting by index makes the display order independent of the map's insertion order.
    val sortedData = myContributedData.values.sortedBy { it.index }
    panel {
      buttonsGroup(indent = true) {
        for (curData in sortedData) {
          val container = curData.configurator
          val isBeta = container is DockerConnectionConfigurator.Beta
          val component = curData.editor.getComponent()
          // A DialogPanel editor gets its own indented row below the radio button; any other
          // component sits inline after the radio button and beta badge.
          val isNewLine = component is DialogPanel
          row {
            var lastCell: Cell<*> = cell(curData.radioButton)
            if (isBeta) {
              lastCell.gap(RightGap.SMALL)
              lastCell = icon(Badge.beta)
            }
            if (!isNewLine) {
              lastCell.gap(RightGap.SMALL)
              cell(component!!)
            }
          }
          if (isNewLine) {
            indent {
              row {
                cell(component)
              }
            }
          }
        }
      }
    }.also {
      (mainPlaceholder.get() ?: throw UninitializedPropertyAccessException("lateinit property mainPlaceholder has not been initialized")).component = it
      // Disposing the previous disposable releases the activity listener installed by the previous
      // fill before a new one is installed.
      Disposer.dispose(mainPlaceholderDisposable.get()!!)
      val disposable = Disposer.newCheckedDisposable(this)
      mainPlaceholderDisposable.set(disposable)
      installActivityListener(it, mainPlaceholderDisposable.get()!!, myScope, DockerConnectionConfigurableCreateComponentRefillMainPlaceHolderClosure(this))
    }
    // The first row by index is auto-selected only when no configurator is still in progress and
    // none is selected; for example, three loaded rows with none selected select the lowest index.
    if (myInProgressConfiguratorsSet.isEmpty()) {
      if (sortedData.none { it.radioButton.isSelected }) {
        sortedData.firstOrNull()?.radioButton?.isSelected = true
      }
    }
    // The executables card follows whichever row is now selected, or the Docker editor if none is.
    updateCurrentExecutablesEditor(executablesPlaceHolderObject, sortedData.firstOrNull { it.radioButton.isSelected })
  }

  /**
   * Loads the contributed configurators asynchronously; connection checks are enabled once loading completes.
   */
  internal fun configurePlaceHolders(
    executablesPlaceHolderObject: ComplementaryCardPanel,
    configurators: List<DockerConnectionConfigurator>,
    mainPlaceholder: AtomicReference<Placeholder?>,
    mainPlaceholderDisposable: AtomicReference<CheckedDisposable?>,
  ) {
    // The Docker editor card is added before the job starts.
    executablesPlaceHolderObject.addCard(myDockerExecutableEditor.getComponent(), true)
    // The job runs on the EDT under any modality state; UNDISPATCHED runs it at once on the
    // calling thread until its first suspension.
    myScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement(), CoroutineStart.UNDISPATCHED,
                   DockerConnectionConfigurableCreateComponentConfigurePlaceHoldersClosure(this, configurators, executablesPlaceHolderObject,
                                                                                          mainPlaceholder, mainPlaceholderDisposable)
    ).invokeOnCompletion {
      myCanCheckConnection = true
      reset()
    }
  }

  /**
   * Volatile so isDisposed reads the flag written by dispose from any thread.
   */
  @Volatile
  private var myIsDisposed = false

  override fun isDisposed(): Boolean {
    return myIsDisposed
  }

  override fun dispose() {
    // Cancelling the scope stops pending loads and connection tests before the flag is set.
    myScope.cancel()
    myIsDisposed = true
  }

  /**
   * Sets a connecting status, then replaces it with the result: a success message, the stderr
   * lines of a Cli.ExitCodeException joined by newlines, or the exception message, with a fixed
   * fallback when that message is null.
   */
  private fun testConnectionOn(temporaryConfiguration: DockerCloudConfiguration) {
    myConnectionStatusText.set(CloudBundle.message("task.title.connecting"))
    myCurrentExecutablesEditor.testConnectionOn(temporaryConfiguration) {
      it.onSuccess { myConnectionStatusText.set(CloudBundle.message("cloud.status.connection.successful")) }
      it.onFailure { e ->
        if (e is Cli.ExitCodeException) {
          myConnectionStatusText.set(e.result.stdErr.joinToString("\n"))
        } else {
          myConnectionStatusText.set(e.message ?: "Unknown error")
        }
      }
    }
  }
}
