/*
 * Defines the extension point through which plugins add ways of connecting to a Docker agent,
 * along with shared helpers for executable names, SSH data and in-Docker checks. Configurators are
 * looked up by id from EP_NAME, and a configuration's customConfiguratorId decides which
 * configurator's editor section is selected and whether sshId returns anything. Interface defaults
 * build the agent config and CLI hint from apiUrl and certificatesPath, supply the local EEL, and
 * leave every optional creator hook null. DockerContributedExecutableEditor copies the auto-detect
 * flag and the two executable paths between a configuration and its fields, and hands connection
 * tests to a single-task executor that is cancelled when the editor is disposed.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.ijent.DockerEelDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.platform.eel.provider.getEelDescriptor
import com.intellij.platform.eel.provider.utils.JEelUtils
import com.intellij.remoteServer.configuration.RemoteServer
import java.nio.file.Path
import kotlin.text.endsWith
import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.DockerCliConnectionHint
import com.intellij.docker.agent.DockerConnectionInfo
import com.intellij.docker.agent.ExplicitDockerCliConnection
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.cli.CliExecutor
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.docker.ui.components.JBTextFieldWithHint
import com.intellij.docker.ui.utils.onTextChanged
import com.intellij.docker.ui.utils.withFileDescriptor
import com.intellij.docker.ui.utils.withValidator
import com.intellij.docker.utils.ExternalToolException
import com.intellij.docker.utils.SingleTaskExecutor
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.Disposer
import com.intellij.platform.eel.EelApi
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.PathMappingSettings
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.UIUtil
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.Nls
import java.lang.ref.WeakReference
import javax.swing.JComponent
import org.jetbrains.annotations.ApiStatus

/**
 * Also serves as the prefix of DOCKER_SSH_CONFIG_ID. sshId compares the configuration's
 * customConfiguratorId against this value.
 */
const val DOCKER_SSH_CONFIGURATOR_ID: String = "DockerSshConnectionConfigurator"
/**
 * Key inside contributedData under which the SSH configuration id is stored, giving
 * "DockerSshConnectionConfigurator.SshConfigId".
 */
const val DOCKER_SSH_CONFIG_ID: String = "$DOCKER_SSH_CONFIGURATOR_ID.SshConfigId"
const val CONTAINER_MANAGEMENT_TOOL: String = "ContainerManagementTool"

/**
 * Chosen once from the IDE host's operating system, not from the machine Docker runs on.
 */
internal val DOCKER_DEFAULT_EXECUTABLE =
  if (SystemInfo.isWindows) "docker.exe" else "docker"

internal val DOCKER_COMPOSE_DEFAULT_EXECUTABLE =
  if (SystemInfo.isWindows) "docker-compose.exe" else "docker-compose"

/**
 * Plain suffix check against the host-specific name. On Linux, "/usr/local/bin/docker-compose"
 * gives true, while "/usr/bin/docker" gives false.
 */
internal fun String.isDockerComposeV1(): Boolean {
  return endsWith(DOCKER_COMPOSE_DEFAULT_EXECUTABLE)
}

/**
 * Returns null in three cases: the configuration belongs to another configurator, contributedData
 * is null, or the key is absent.
 */
val RemoteServer<DockerCloudConfiguration>.sshId: String?
  get() {
    return configuration.let { if (it.customConfiguratorId == DOCKER_SSH_CONFIGURATOR_ID) it else null }
      ?.contributedData
      ?.get(DOCKER_SSH_CONFIG_ID)
  }

@Suppress("IncorrectServiceRetrieving")
fun isInDocker(contextPath: Path?): Boolean {
  // A null path, or one that toEelPath cannot convert, yields `null is DockerEelDescriptor`, so
  // the result is false.
  return contextPath?.let { JEelUtils.toEelPath(it)?.descriptor } is DockerEelDescriptor
}

@Suppress("IncorrectServiceRetrieving")
fun isInDocker(project: Project): Boolean {
  // Checks the environment the whole project runs in, not a single path.
  return project.getEelDescriptor() is DockerEelDescriptor
}

/**
 * Provides a custom way of connecting to a Docker agent.
 */
interface DockerConnectionConfigurator {
  /**
   * Static lookups over the registered configurators.
   */
  companion object {
    /**
     * Extension point backing Docker Cloud connection configuration.
     */
    @JvmField
    val EP_NAME: ExtensionPointName<DockerConnectionConfigurator> = ExtensionPointName("com.intellij.docker.connection.configurator")

    /**
     * Finds [DockerConnectionConfigurator] from [EP_NAME] by configurator ID, or null if [id] is null or not found.
     */
    @JvmStatic
    fun findById(id: String?): DockerConnectionConfigurator? = id?.let { EP_NAME.findFirstSafe { it.id == id } }

    /**
     * Shorthand to determine whether the connection being considered is WSL.
     */
    @JvmStatic
    fun isWsl(id: String?): Boolean {
      // Compares against a literal id with the constant on the left, so a null id simply returns
      // false.
      return "DockerWslConnectionConfigurator" == id
    }
  }

  /**
   * Unique identifier of the configurator extension.
   */
  @get:ApiStatus.OverrideOnly
  @get:ApiStatus.Internal
  val id: String

  /**
   * Human-readable name.
   */
  @get:Nls
  val label: @Nls String

  /**
   * Determines whether this configurator can handle the specified [configuration] in a specified [project] context.
   * By default, it is not applicable when [project] is in Docker.
   */
  @ApiStatus.Internal
  fun isApplicableTo(configuration: DockerCloudConfiguration, project: Project?): Boolean = project == null || !isInDocker(project)

  /**
   * Provides an EEL api instance for this connection.
   */
  val eelApiProvider: suspend (DockerCloudConfiguration) -> EelApi
    get() = DockerConnectionConfiguratorEelApiProviderClosure()

  /**
   * Override this if the specific configurator can supply its own implementation of Docker CLI for this connection.
   */
  @get:ApiStatus.OverrideOnly
  @get:ApiStatus.Internal
  val dockerCliCreator: (suspend (DockerCloudConfiguration) -> DockerCli)? get() = null

  /**
   * Same contract as dockerCliCreator, but for the compose CLI. The default is null.
   */
  @get:ApiStatus.OverrideOnly
  @get:ApiStatus.Internal
  val dockerComposeCliCreator: (suspend (DockerCloudConfiguration) -> CliExecutor)? get() = null

  /**
   * Override this for connection-specific process creation.
   */
  @get:ApiStatus.OverrideOnly
  @get:ApiStatus.Internal
  val cliProcessCreator: (suspend (DockerCloudConfiguration, GeneralCommandLine) -> Process)? get() = null

  /**
   * Locates a command for this connection.
   */
  @get:ApiStatus.OverrideOnly
  @get:ApiStatus.Internal
  val commandLocator: (suspend (DockerCloudConfiguration, command: String) -> String?)?
    get() = null

  /**
   * Returns a path mapper to convert between local system paths and container paths.
   */
  @get:ApiStatus.OverrideOnly
  @get:ApiStatus.Internal
  val pathMapper: ((DockerCloudConfiguration, Project) -> PathMappingSettings)?
    get() = null

  /**
   * Creates the agent configuration from the API URL and certificates path of [config].
   */
  @Throws(ExternalToolException::class)
  suspend fun configureConnection(config: DockerCloudConfiguration): DockerAgentConfig? {
    // The default does no connection-specific setup and never returns null, even though overrides
    // may.
    return DockerAgentConfig.Impl(config.apiUrl, config.certificatesPath)
  }

  fun getDockerCliConnectionHint(config: DockerCloudConfiguration): DockerCliConnectionHint {
    // Points the CLI at the same apiUrl and certificatesPath that the default configureConnection
    // uses, so the two stay consistent.
    return ExplicitDockerCliConnection(DockerConnectionInfo(config.apiUrl, config.certificatesPath))
  }

  /**
   * Override this to change which implementation of configuration editor section is selected by [DockerCloudConfiguration] being edited.
   * By default, it is selected when the custom configurator ID of [config] matches [id].
   */
  @ApiStatus.OverrideOnly
  fun isShouldBeSelected(config: DockerCloudConfiguration): Boolean = config.customConfiguratorId == id

  /**
   * Container management tool used by this connection, if any.
   */
  @ApiStatus.OverrideOnly
  @ApiStatus.Internal
  fun getContainerManagementTool(config: DockerCloudConfiguration): ContainerManagementTool?

  /**
   * Creates the configuration UI editors for this connection.
   */
  @RequiresEdt
  @ApiStatus.OverrideOnly
  @Throws(ExternalToolException::class)
  suspend fun createEditors(context: ConfiguratorContext): ContributedEditors?

  /**
   * Determines whether connection-specific UI is modified.
   */
  fun isEditorModified(editor: SettingsEditor<DockerCloudConfiguration>, baseline: DockerCloudConfiguration): Boolean

  /**
   * Context passed to [createEditors]; the project is held weakly.
   */
  class ConfiguratorContext(
    val coroutineScope: CoroutineScope,
    val containerManagementTool: ContainerManagementTool?,
    project: Project? = null,
  ) {
    /**
     * Holding the project weakly keeps this context from retaining a closed project. As a result,
     * project can return null later even when a project was passed in.
     */
    private val projectRef = WeakReference(project)

    val project: Project?
      get() = projectRef.get()
  }

  /**
   * Pairs the required connection editor with an optional editor for executable paths.
   */
  class ContributedEditors(
    val editor: ContributedEditor,
    val executableEditor: ContributedExecutableEditor? = null,
  )

  abstract class ContributedEditor : SettingsEditor<DockerCloudConfiguration>() {
    /**
     * Returns false by default, so a subclass that does not override it never reports changes
     * through this method.
     */
    open fun isModified(config: DockerCloudConfiguration): Boolean = false

    open fun setEditorIsSelected(selected: Boolean) {
      // The third argument makes the enable or disable state apply recursively to every child
      // component.
      UIUtil.setEnabled(component, selected, true)
    }
  }

  abstract class ContributedExecutableEditor : SettingsEditor<DockerCloudConfiguration>() {
    open fun isModified(config: DockerCloudConfiguration): Boolean = false

    @RequiresEdt
    abstract fun testConnectionOn(configuration: DockerCloudConfiguration, callback: (Result<Unit>) -> Unit)
  }

  /**
   * updateConnectionComponentsAvailability is called whenever the auto-detect checkbox or either
   * path field changes, letting the owner re-evaluate dependent controls.
   */
  class DockerContributedExecutableEditor(
    val project: Project?,
    coroutineScope: CoroutineScope,
    private val updateConnectionComponentsAvailability: () -> Unit,
  ) : ContributedExecutableEditor() {
    private val mySingleTaskExecutor = SingleTaskExecutor(coroutineScope)
    /**
     * Starts as true, so a fresh editor auto-detects until resetEditorFrom loads the stored value.
     */
    private val myDetectBinaryPathsAutomatically = AtomicBooleanProperty(true)
    /**
     * Internal so the test-connection closures can write version results into these fields.
     * Registering them with Disposer ties their lifetime to this editor.
     */
    internal val myDockerPath = TextFieldWithBrowseButton(JBTextFieldWithHint(25)).also { Disposer.register(this, it) }
    internal val myDockerComposePath = TextFieldWithBrowseButton(JBTextFieldWithHint(25)).also { Disposer.register(this, it) }
    /**
     * Controls the link that switches compose to the docker executable. It becomes true only when
     * the compose path ends with the v1 executable name.
     */
    private val myMoveToComposeV2Visible = AtomicProperty(false)

    init {
      // Disposing the editor cancels any test that is still running.
      Disposer.register(this) { mySingleTaskExecutor.cancel() }
    }

    override fun resetEditorFrom(s: DockerCloudConfiguration) {
      // A stored null counts as enabled. Only an explicit false leaves the checkbox unchecked.
      myDetectBinaryPathsAutomatically.set(s.autoDetectExePaths != false)
      // Null paths are shown as empty text.
      myDockerPath.text = s.dockerExePath ?: ""
      myDockerComposePath.text = s.dockerComposeExePath ?: ""
    }

    override fun applyEditorTo(s: DockerCloudConfiguration) {
      s.autoDetectExePaths = myDetectBinaryPathsAutomatically.get()
      // Text is written back unchanged, so an empty field is stored as "" rather than null.
      s.dockerExePath = myDockerPath.text
      s.dockerComposeExePath = myDockerComposePath.text
    }

    /**
     * Layout: the auto-detect checkbox comes first, then an indented path panel that is shown only
     * while auto-detection is off.
     */
    override fun createEditor(): JComponent = panel {
      row {
        checkBox(DockerBundle.message("DockerConnectionConfigurable.checkbox.detect.executable.paths.automatically"))
          .bindSelected(myDetectBinaryPathsAutomatically)
          .onChanged {
            // Updating the property right away toggles the visibleIf on the path panel and lets
            // availability be recomputed for the new state.
            myDetectBinaryPathsAutomatically.set(it.isSelected)
            updateConnectionComponentsAvailability()
          }
      }
      panel {
        row(DockerBundle.message("settings.docker.executable")) {
          // The file chooser is preconfigured with the platform's docker executable name.
          cell(myDockerPath)
            .withFileDescriptor(project, DockerBundle.message("settings.choose.docker.executable.location"), DOCKER_DEFAULT_EXECUTABLE)
            .align(AlignX.FILL)
            .withValidator()
            .applyToComponent {
              // Any edit to the docker path re-evaluates connection availability.
              onTextChanged { updateConnectionComponentsAvailability() }
            }
        }
        row(DockerBundle.message("settings.docker.compose.executable")) {
          // The compose chooser accepts both names, because compose can point at the docker
          // executable as well as at a standalone docker-compose binary.
          cell(myDockerComposePath)
            .withFileDescriptor(project, DockerBundle.message("settings.choose.docker.compose.executable.location"),
                                DOCKER_DEFAULT_EXECUTABLE, DOCKER_COMPOSE_DEFAULT_EXECUTABLE)
            .align(AlignX.FILL)
            .withValidator()
            .applyToComponent {
              onTextChanged {
                // On Windows, "C:\tools\docker-compose.exe" shows the link, while
                // "C:\tools\docker.exe" hides it.
                myMoveToComposeV2Visible.set(it.isDockerComposeV1())
                updateConnectionComponentsAvailability()
              }
            }
        }
        row {
          // The link switches the compose path to the docker executable
          comment(DockerBundle.message("DockerToolsConfigurable.compose.move.to.v2.comment")) {
            // Compose is then run through the same executable as the docker path.
            myDockerComposePath.text = myDockerPath.text
          }.visibleIf(myMoveToComposeV2Visible)
        }
      }.customize(UnscaledGaps(left = 15))
        .visibleIf(myDetectBinaryPathsAutomatically.not())
    }

    override fun isModified(config: DockerCloudConfiguration): Boolean {
      // Uses exact string comparison against the stored values, so a stored null differs from an
      // empty field.
      return config.dockerExePath != myDockerPath.text
             || config.dockerComposeExePath != myDockerComposePath.text
             || config.autoDetectExePaths != myDetectBinaryPathsAutomatically.get()
    }

    @RequiresEdt
    override fun testConnectionOn(configuration: DockerCloudConfiguration, callback: (Result<Unit>) -> Unit) {
      // Captured on the EDT before work leaves it, so the closures can return to the EDT under the
      // caller's modality when they update the fields.
      val callerModalityState = ModalityState.current()
      // The closure gets this editor so it can write version results into myDockerPath and
      // myDockerComposePath. The callback is handed to the executor.
      mySingleTaskExecutor.exec(
        DockerConnectionConfiguratorDockerContributedExecutableEditorTestConnectionOnClosure(callerModalityState, configuration, this),
        callback)
    }
  }

  /**
   * Marker interface with no members.
   */
  @ApiStatus.Internal
  interface Beta
}
