/*
 * Builds the settings editor for a Docker Compose deployment as a set of fragments, each copying
 * one part of DockerDeploymentConfiguration into a UI control on reset and back on apply, with
 * optional validation. Alongside that it keeps the list of Compose service names current. Edits to
 * the Compose file field push the file list into myComposeFilesFlow. That flow loads the names
 * through DockerComposeFileConfigurationProvider into myServicesLoadStateFlow, which a coroutine
 * started in init collects. The latest load state feeds the services popup, the exit-code combo
 * box and the services and exit-code validations. All of this runs in a child coroutine scope that
 * is cancelled when the editor is disposed.
 */
package com.intellij.docker.deployment.ui.compose

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerComposeRemoveImagesOnDown
import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.resolvePath
import com.intellij.docker.setManySourceFiles
import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.agent.util.nullize
import com.intellij.docker.compose.cli.DockerComposeCliUtil
import com.intellij.docker.compose.configuration.beans.parse.DockerComposeFileConfigurationProvider
import com.intellij.docker.deploymentSource.DockerComposeDeploymentSourceType
import com.intellij.docker.deploymentSource.checkComposeFile
import com.intellij.docker.deploymentSource.checkEnvFiles
import com.intellij.docker.deploymentSource.checkProjectName
import com.intellij.docker.deploymentSource.checkTimeout
import com.intellij.docker.deploymentSource.toValidationInfo
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.components.CommaSeparatedField
import com.intellij.docker.ui.utils.LabeledComponentWithSuffix
import com.intellij.docker.ui.utils.ifVisibleOrNull
import com.intellij.docker.ui.utils.labelToWest
import com.intellij.docker.ui.utils.textFieldWithMultiFileBrowseButton
import com.intellij.docker.ui.utils.withDynamicAnchorRecompute
import com.intellij.docker.ui.utils.wrapToLabeledComponent
import com.intellij.docker.ui.utils.wrapToLabeledComponentWithSuffix
import com.intellij.execution.configuration.EnvironmentVariablesComponent
import com.intellij.execution.ui.FragmentedSettingsEditor
import com.intellij.execution.ui.SettingsEditorFragment
import com.intellij.execution.ui.utils.fragments
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.LabeledComponent
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsSafe
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBTextField
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.awt.Point
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import org.jetbrains.annotations.Nls

/**
 * Edits the deployment configuration for one Docker server. The server's configuration is used
 * both to read service names from the Compose files and to choose the heading of the "up" options
 * group.
 */
internal class DockerComposeDeploymentEditor(
  private val project: Project,
  private val server: RemoteServer<DockerCloudConfiguration>
) : FragmentedSettingsEditor<DockerDeploymentConfiguration>(null) {

  /**
   * Used only by the build group, where "force build" is read and written through this type rather
   * than through a plain flag on the configuration.
   */
  private val myDeploymentSourceType: DockerComposeDeploymentSourceType = DockerComposeDeploymentSourceType.getInstance()
  /**
   * Holds the list of Compose configuration files. The change listener added in init makes every
   * edit here start a new load of service names, and the compose.file fragment maps the list to
   * and from the configuration's source files.
   */
  private val myComposeFileField: LabeledComponent<ComposeFilesTextFieldEx> =
    wrapToLabeledComponent(
      ComposeFilesTextFieldEx(project),
      DockerBundle.message("DockerComposeDeploymentEditor.compose.files.text")
    )
  /**
   * The identity mapper `{ it }` keeps each comma-separated entry as a plain String, so the
   * field's value is a list of profile names.
   */
  private val myProfilesField: LabeledComponent<CommaSeparatedField<String>> =
    labelToWest(
      wrapToLabeledComponent(
        CommaSeparatedField(DockerBundle.message("DockerComposeDeploymentEditor.profiles.emptyText")) { it },
        DockerBundle.message("DockerComposeDeploymentEditor.profiles.label")))
  /**
   * Stores several env file paths as one text. Reset joins them with ENV_FILES_SEPARATOR, and
   * apply splits the text on ENV_FILES_SPLITTER.
   */
  private val myEnvFilesField: LabeledComponent<TextFieldWithBrowseButton> =
    wrapToLabeledComponent(
      textFieldWithMultiFileBrowseButton(
        null,
        FileChooserDescriptorFactory.multiFiles()
          .withTitle(DockerBundle.message("DockerComposeDeploymentEditor.env.file.browse.title"))),
      DockerBundle.message("DockerComposeDeploymentEditor.env.file.label"))

  /**
   * Its action listener, added in init, opens a popup of the loaded service names whose entries
   * toggle services in the field.
   */
  private val myServicesField: LabeledComponent<DockerComposeServicesField> =
    wrapToLabeledComponent(DockerComposeServicesField(), DockerBundle.message("DockerComposeDeploymentEditor.services.text"))
  /**
   * Shared by the combo box and the exit-code fragment. onServicesLoadStateUpdated refills it with
   * the loaded service names, reset writes the stored service into it, and apply reads its
   * selected value.
   */
  private val myExitCodeComboBoxModel: CollectionComboBoxModel<String> = CollectionComboBoxModel()
  /**
   * The visibility of this component counts as user state. The detach variant's validation checks
   * it to report a conflict with "exit code from".
   */
  private val myExitCodeFromComboBox: LabeledComponentWithSuffix<ComboBox<String>> =
    wrapToLabeledComponentWithSuffix(ComboBox(myExitCodeComboBoxModel).apply { setMinimumAndPreferredWidth(250) },
                                     DockerBundle.message("DockerComposeDeploymentEditor.up.exit.code.label"),
                                     DockerBundle.message("DockerComposeDeploymentEditor.up.exit.code.suffix"))
  private val myTimeoutField: LabeledComponentWithSuffix<JBTextField> = wrapToLabeledComponentWithSuffix(
    JBTextField(10).apply { this.toolTipText = DockerBundle.message("DockerComposeDeploymentEditor.up.timeout.hint") },
    DockerBundle.message("DockerComposeDeploymentEditor.up.timeout.label"),
    DockerBundle.message("DockerComposeDeploymentEditor.up.timeout.suffix"))

  /**
   * A child scope carrying the current modality state as context, so its coroutines run under the
   * same modality as the editor. Registering the cancel with Disposer on this editor stops any
   * service load and the collector started in init when the editor is disposed.
   */
  private val myCoroutineScope = DockerMainCoroutineScopeHolder.getInstance()
    .createChildScope(ModalityState.current().asContextElement(), true)
    .also { coroutineScope -> Disposer.register(this) { coroutineScope.cancel("DockerComposeDeploymentEditor disposal") } }
  // list of Compose configuration files the services are loaded from, null until the first change
  private val myComposeFilesFlow: MutableStateFlow<List<String>?> = MutableStateFlow(null)
  /**
   * Turns each Compose file list into a load state. mapLatest cancels a retrieval still running
   * when a newer list arrives, so only the result for the latest list is published. With
   * SharingStarted.Lazily the upstream starts only at the first subscriber, which is the collector
   * launched in init, and InitialState is the value until then.
   */
  private val myServicesLoadStateFlow: StateFlow<ServicesLoadState> = myComposeFilesFlow
    .mapLatest { configurationFiles: List<String>? ->
      when {
        // No list has been emitted yet. Keeping InitialState makes the services validation skip
        // its check and makes `services` return an empty set.
        configurationFiles == null -> InitialState
        else -> {
          LOG.debug { "Loading list of services from Compose configurations files: $configurationFiles" }

          when {
            // An empty list counts as a successful load of zero services. As a result, a
            // configured service such as "web" is reported as missing by the up.services
            // validation.
            configurationFiles.isEmpty() ->
              // no names of files - no services are needed
              ServicesLoaded(emptySet())

            else -> runCatching {
              // runCatching also catches cancellation, so rethrowCancellationExceptions throws
              // cancellation back out for mapLatest and scope disposal to work. Any other failure
              // becomes ServicesLoadingFailed carrying the error's localized message.
              DockerComposeFileConfigurationProvider.getInstance()
                .retrieveServiceNames(server.configuration, configurationFiles)
            }.rethrowCancellationExceptions()
              .fold(
                onSuccess = { services ->
                  ServicesLoaded(services)
                },
                onFailure = { error ->
                  ServicesLoadingFailed(error.localizedMessage)
                }
              )
          }
        }
      }
    }
    .catch(DockerComposeDeploymentEditorMyServicesLoadStateFlowClosure2())
    .stateIn(
      myCoroutineScope,
      SharingStarted.Lazily,
      InitialState
    )

  /**
   * Wires the editor in this order: the file-change listener, the eager collector of load states,
   * the popup on the services field, and finally dynamic anchor recomputation for the whole
   * editor.
   */
  init {
    // Each change of the Compose files, whether typed or set by reset, goes through
    // handleSourceFilesChanged and so starts a reload of the service names.
    myComposeFileField.component.addChangeListener {
      handleSourceFilesChanged()
    }
    // launching eager Job for updating internal state of Editor
    myCoroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      // CoroutineStart.UNDISPATCHED runs this body at once in the calling thread up to its first
      // suspension, so the state flow gets its subscriber while the editor is still being
      // constructed. mapLatest drops the handling of an older state as soon as a newer one
      // arrives.
      myServicesLoadStateFlow
        .mapLatest(DockerComposeDeploymentEditorClosure2x1(this@DockerComposeDeploymentEditor))
        .catch(DockerComposeDeploymentEditorClosure2x2())
        .collect()
    }

    // Clicking the field's button lists the loaded services. Choosing one toggles it in the
    // field's text, and an entry shows as checked when the parsed text already contains it.
    myServicesField.getComponent().let { field ->
      field.addActionListener {
        showServicesPopup(
          field,
          onChosen = { chosenService ->
            field.toggleService(chosenService)
          },
          isChecked = { checkedService ->
            field.parsedServices().contains(checkedService)
          }
        )
      }
    }

    withDynamicAnchorRecompute(this)
  }

  /**
   * Declares every fragment in display order. For each one, reset copies configuration values into
   * the control, apply copies them back, `visible` decides from the configuration whether an
   * optional fragment is shown, and validation returns a ValidationInfo, or null when the check
   * passes.
   */
  override fun createFragments(): MutableCollection<out SettingsEditorFragment<DockerDeploymentConfiguration, *>> {
    return fragments<DockerDeploymentConfiguration>(
      DockerBundle.message("DockerComposeDeploymentEditor.run"), "docker.compose") {
      // A required fragment. Reset shows the primary source file followed by the secondary ones as
      // absolute paths, and paths that resolvePath cannot resolve are left out.
      fragment("compose.file", myComposeFileField) {
        removable = false
        reset = { deployment, component ->
          val field = component.component
          field.setConfigurationFiles(computeComposeFiles(deployment).map { it.toAbsolutePath().toString() })
        }
        // Each string in the field is turned into a File through Paths.get before
        // setManySourceFiles stores the primary and secondary files on the configuration.
        apply = { deployment, component ->
          val field = component.component
          val sourceFiles = field.getConfigurationFiles()
          setManySourceFiles(project, deployment, sourceFiles.map { Paths.get(it).toFile() })
        }
        // Every validation built on runCatching follows the same pattern: the check throws on an
        // invalid configuration, and toValidationInfo turns the caught exception into a message,
        // or into null when nothing was thrown. forComponent attaches the message to the control
        // that should be highlighted.
        validation = { deployment, component ->
          runCatching {
            checkComposeFile(project, deployment)
          }.exceptionOrNull().toValidationInfo()?.forComponent(component.component)
        }
      }
      // Optional fragment: shown on reset only when a project name is stored. When ifVisibleOrNull
      // yields null, apply stores an empty string.
      fragment("up.project.name", wrapToLabeledComponent(JBTextField(), DockerBundle.message("DockerComposeDeploymentEditor.project.name"))) {
        name = DockerBundle.message("DockerComposeDeploymentEditor.project.name.name")
        reset = { deployment, component -> component.component.text = deployment.composeProjectName }
        apply = { deployment, component -> deployment.composeProjectName = component.ifVisibleOrNull { this.component.text } ?: "" }
        visible = { it.composeProjectName.isNotBlank() }
        validation = { deployment, _ ->
          runCatching {
            checkProjectName(deployment)
          }.exceptionOrNull().toValidationInfo()
        }
      }
      // Apply drops blank entries from the parsed list and stores an empty list when
      // ifVisibleOrNull yields null. The fragment is shown on reset only when at least one profile
      // is stored.
      fragment("profiles", myProfilesField) {
        name = DockerBundle.message("DockerComposeDeploymentEditor.profiles.name")
        apply = { deployment, component -> deployment.profiles = component.ifVisibleOrNull {
          this.component.value.filter { it.isNotBlank() }.toMutableList()
        } ?: mutableListOf() }
        reset = { deployment, editor -> editor.component.value = deployment.profiles }
        visible = { it.profiles.isNotEmpty() }
        actionHint = DockerBundle.message("DockerComposeDeploymentEditor.profiles.actionHint")
      }
      // Reset builds a name-to-value map with associate, so when two variables share a name only
      // the last value reaches the component. Apply turns each map entry back into a
      // DockerEnvVarImpl, or stores an empty list when ifVisibleOrNull yields null.
      fragment("env", labelToWest(EnvironmentVariablesComponent())) {
        name = DockerBundle.message("DockerComposeDeploymentEditor.environment.variables")
        reset = { deployment, comp ->
          comp.setEnvs(deployment.envVars.associate { it.name to it.value })
        }
        apply = { deployment, comp ->
          deployment.envVars =
            comp.ifVisibleOrNull {
              envs.map { (k, v) -> DockerEnvVarImpl(k, v) }.toMutableList()
            } ?: mutableListOf()
        }
        visible = { it.envVars.isNotEmpty() }
        actionHint = DockerBundle.message("DockerComposeDeploymentEditor.environment.variables.actionHint")
      }
      // Apply splits on ';' and trims each part. For example, "a.env; b.env" becomes ["a.env",
      // "b.env"], which reset joins back with "; " into the same text.
      fragment("env.file", myEnvFilesField) {
        name = DockerBundle.message("DockerComposeDeploymentEditor.env.file.name")
        apply = { deployment, component ->
          deployment.envFilePaths = component.ifVisibleOrNull {
            this.component.text
          }?.split(ENV_FILES_SPLITTER)?.map { it.trim() } ?: emptyList()
        }
        reset = { deployment, component ->
          component.component.text = deployment.envFilePaths.joinToString(ENV_FILES_SEPARATOR)
        }
        visible = { it.envFilePaths.isNotEmpty() }
        actionHint = DockerBundle.message("DockerComposeDeploymentEditor.env.file.actionHint")
        validation = { deployment, _ ->
          runCatching {
            checkEnvFiles(project, deployment)
          }.exceptionOrNull().toValidationInfo()?.forComponent(myEnvFilesField.component)
        }
      }
      // Tags are boolean options whose getter and setter map the tag's on/off state straight to
      // one configuration flag.
      tag(
        "enable.compatibility.mode",
        DockerBundle.message("DockerComposeDeploymentEditor.enable.compatibility.mode")
      ) {
        setter = { deployment, value: Boolean -> deployment.isEnableCompatibilityMode = value }
        getter = { deployment -> deployment.isEnableCompatibilityMode }
        actionHint = DockerBundle.message("DockerComposeDeploymentEditor.enable.compatibility.mode.hint")
      }
      tag(
        "remove.orphans",
        DockerBundle.message("DockerComposeDeploymentEditor.down.remove.orphans")
      ) {
        setter = { deployment, value: Boolean -> deployment.removeOrphansOnComposeDown = value }
        getter = { deployment -> deployment.removeOrphansOnComposeDown }
        actionHint = DockerBundle.message("DockerComposeDeploymentEditor.down.remove.orphans.actionHint")
      }
      tag(
        "remove.volumes",
        DockerBundle.message("DockerComposeDeploymentEditor.down.remove.volumes")
      ) {
        setter = { deployment, value: Boolean -> deployment.isRemoveVolumesOnComposeDown = value }
        getter = { deployment -> deployment.isRemoveVolumesOnComposeDown }
        actionHint = DockerBundle.message("DockerComposeDeploymentEditor.down.remove.volumes.actionHint")
      }
      // Exactly one of the three variants describes the stored mode. Each setter writes only when
      // its value is true, so switching variants is recorded by the newly chosen variant's setter.
      // The tag is shown on reset only when the mode is not NONE.
      variantableTag("down.remove.images",DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.group")) {
        visible = { it.removeImagesOnComposeDown != DockerComposeRemoveImagesOnDown.NONE }
        actionHint = DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.group.hint")

        variant(DockerComposeRemoveImagesOnDown.NONE,
                DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.default"),
                DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.default.hint"),
                getter = { it.removeImagesOnComposeDown == DockerComposeRemoveImagesOnDown.NONE },
                setter = { deployment, value -> if (value) deployment.removeImagesOnComposeDown = DockerComposeRemoveImagesOnDown.NONE }
        )

        variant(DockerComposeRemoveImagesOnDown.ALL,
                DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.all"),
                DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.all.hint"),
                DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.all.desc"),
                { it.removeImagesOnComposeDown == DockerComposeRemoveImagesOnDown.ALL },
                { deployment, value -> if (value) deployment.removeImagesOnComposeDown = DockerComposeRemoveImagesOnDown.ALL }
        )

        variant(DockerComposeRemoveImagesOnDown.LOCAL,
                DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.local"),
                DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.local.hint"),
                DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.local.desc"),
                { it.removeImagesOnComposeDown == DockerComposeRemoveImagesOnDown.LOCAL },
                { deployment, value -> if (value) deployment.removeImagesOnComposeDown = DockerComposeRemoveImagesOnDown.LOCAL }
        )
      }
      // The group heading depends on whether the server uses Compose V2, and it is chosen once,
      // when the fragments are created. The group's own visible predicate always returns false.
      withDynamicAnchorRecompute(group("up.options", DockerBundle.message("DockerComposeDeploymentEditor.group.up.name")) {
        group = if (DockerComposeCliUtil.isUseComposeV2(server.configuration))
          DockerBundle.message("DockerComposeDeploymentEditor.group.up.v2")
        else
          DockerBundle.message("DockerComposeDeploymentEditor.group.up")
        childrenGroupName = DockerBundle.message("DockerComposeDeploymentEditor.group.up.childrenGroupName")
        visible = { false }
        actionHint = DockerBundle.message("DockerComposeDeploymentEditor.group.up.actionHint")
        children = {
          fragment("up.services", myServicesField) {
            // A required fragment. Reset writes the stored services into the text field, and apply
            // stores the names the field parses from its text.
            name = DockerBundle.message("DockerComposeDeploymentEditor.services.name")
            reset = { deployment, component -> component.component.updateTextField(deployment.services)  }
            apply = { deployment, component -> deployment.services = component.component.parsedServices() }
            removable = false
            // Checks the configured services against the loaded names only after a successful
            // load. While nothing is loaded, or the load failed, it reports nothing. For example,
            // with loaded {web, db} and configured [web, cache], the one missing name "cache" gets
            // the singular message, and two or more missing names get the plural message with the
            // names joined.
            validation = { deployment, component ->
              val loadState = myServicesLoadStateFlow.value
              when (loadState) {
                InitialState, is ServicesLoadingFailed -> null
                is ServicesLoaded -> {
                  val nonExistingServices = deployment.services.filter { it !in loadState.services }
                  when (nonExistingServices.size) {
                    0 -> null
                    1 -> ValidationInfo(
                      DockerBundle.message(
                        "DockerComposeServiceScaleDialog.service.does.not.exist.error",
                        nonExistingServices.first()
                      )
                    ).forComponent(component.component)

                    else -> ValidationInfo(
                      DockerBundle.message(
                        "DockerComposeServiceScaleDialog.services.does.not.exist.error",
                        myJoinToString(nonExistingServices.filterNotNull())
                      )
                    ).forComponent(component.component)
                  }
                }
              }
            }
          }
          fragment("up.timeout", myTimeoutField) {
            name = DockerBundle.message("DockerComposeDeploymentEditor.up.timeout.name")
            // editorGetter exposes the inner text field as the fragment's editor. When
            // ifVisibleOrNull yields null, an empty string is stored.
            apply = { deployment, component -> deployment.upTimeout = component.ifVisibleOrNull { component.component.text  } ?: ""  }
            visible = { it.upTimeout.isNotBlank() }
            editorGetter = { it.component }
            reset = { deployment, component -> component.component.text = deployment.upTimeout }
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.timeout.hint")
            actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.timeout.desc")
            validation = { deployment, component ->
              runCatching {
                checkTimeout(deployment)
              }.exceptionOrNull().toValidationInfo()?.forComponent(component.component)
            }
          }
          fragment("up.exit.code.from", myExitCodeFromComboBox) {
            name = DockerBundle.message("DockerComposeDeploymentEditor.up.exit.code.from.name")
            // Reads the selection from the shared model, not from the combo component. An empty
            // string is stored when ifVisibleOrNull yields null.
            apply = { dockerComposeRunConfiguration, component ->
              dockerComposeRunConfiguration.upExitCodeFromService = component.ifVisibleOrNull { myExitCodeComboBoxModel.selected } ?: "" }
            // Sets the model's selected item directly from the stored service name.
            reset = { dockerComposeRunConfiguration, _ -> myExitCodeComboBoxModel.selectedItem = dockerComposeRunConfiguration.upExitCodeFromService }
            editorGetter = { it.component }
            visible = { it.upExitCodeFromService.isNotBlank() }
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.exit.code.from.actionHint")
            actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.exit.code.from.desc")
            // A visible combo box together with detach mode is reported as a conflict first.
            // Otherwise a non-blank service must be among `services`, and because that set is
            // empty until a load succeeds, any non-blank value is reported as missing before then.
            validation = { deployment, component ->
              when {
                component.component.isVisible && deployment.isUpDetach -> {
                  incompatibleElementsErrorFor(
                    DockerBundle.message("DockerComposeDeploymentEditor.up.exit.code.from"),
                    listOf(DockerBundle.message("DockerComposeDeploymentEditor.up.detach.desc"))
                  )?.forComponent(component.component)
                }
                deployment.upExitCodeFromService.isNotBlank() && deployment.upExitCodeFromService !in services ->
                  ValidationInfo(
                    DockerBundle.message(
                      "DockerComposeServiceScaleDialog.service.does.not.exist.error",
                      deployment.upExitCodeFromService
                    )
                  ).forComponent(component.component)

                else -> null
              }
            }
          }
          fragment(
            "up.scale",
            DockerComposeServiceScalePairPanel(DockerComposeDeploymentEditorCreateFragmentsClosure1x10x2x4(this@DockerComposeDeploymentEditor))
          ) {
            name = DockerBundle.message("DockerComposeDeploymentEditor.up.scale.name")
            // toMap turns the panel's pairs into a map, so if a service appears twice only its
            // last count is kept. An empty map is stored when ifVisibleOrNull yields null.
            apply = { dockerComposeDeployment, component ->
              dockerComposeDeployment.upScaledServices = component.ifVisibleOrNull { data.toMap() } ?: emptyMap()
            }
            // Replaces the component's existing data with the stored pairs.
            reset = { dockerComposeDeployment, component ->
              component.data.clear()
              component.data.addAll(dockerComposeDeployment.upScaledServices.toList())
            }
            // Shown on reset only when at least one service has a stored scale.
            visible = { it.upScaledServices.isNotEmpty() }
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.scale.hint")
            actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.scale.desc")
          }
          tag(
            "up.always.recreate",
            DockerBundle.message("DockerComposeDeploymentEditor.up.always.recreate.name")
          ) {
            setter = { deployment, value: Boolean -> deployment.isUpAlwaysRecreate = value }
            getter = { deployment -> deployment.isUpAlwaysRecreate }
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.always.recreate.actionHint")
            actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.always.recreate.desc")
            // Always-recreate and no-recreate are reported as incompatible here. The no-recreate
            // variant below reports the same pair from its side.
            validation = { dockerComposeRunConfiguration, _ ->
              if (dockerComposeRunConfiguration.isUpNoRecreate)
                incompatibleElementsErrorFor(
                  DockerBundle.message("DockerComposeDeploymentEditor.up.always.recreate.desc"),
                  listOf(DockerBundle.message("DockerComposeDeploymentEditor.up.no.recreate.desc"))
                ) else null
            }

          }
          tag(
            "up.renew.anon.volumes",
            DockerBundle.message("DockerComposeDeploymentEditor.up.renew.anon.volumes.name")
          ) {
            setter = { deployment, value: Boolean -> deployment.isUpRenewAnonVolumes = value }
            getter = { deployment -> deployment.isUpRenewAnonVolumes }
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.renew.anon.volumes.actionHint")
            actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.renew.anon.volumes.desc")
            // Renewing anonymous volumes is reported as conflicting with no-recreate, the same
            // pair that the no-recreate variant's validation lists.
            validation = { deployment, _ ->
              if (deployment.isUpNoRecreate)
                incompatibleElementsErrorFor(
                  DockerBundle.message("DockerComposeDeploymentEditor.up.renew.anon.volumes.desc"),
                  listOf(DockerBundle.message("DockerComposeDeploymentEditor.up.no.recreate.desc"))
                ) else null
            }
          }
          tag(
            "up.remove.orphans",
            DockerBundle.message("DockerComposeDeploymentEditor.up.remove.orphans.name")
          ) {
            setter = { deployment, value: Boolean -> deployment.isUpRemoveOrphans = value }
            getter = { deployment -> deployment.isUpRemoveOrphans }
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.remove.orphans.actionHint")
            actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.remove.orphans.desc")
          }
          tag(
            "up.noLogPrefix",
            DockerBundle.message("DockerComposeDeploymentEditor.up.noLogPrefix.name")
          ) {
            setter = { deployment, value: Boolean -> deployment.isNoLogPrefix = value }
            getter = { deployment -> deployment.isNoLogPrefix }
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.noLogPrefix.actionHint")
            actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.noLogPrefix.desc")
          }
          variantableTag("up.group.start",
                         DockerBundle.message("DockerComposeDeploymentEditor.up.group.start")) {
            // The "default" variant has only a getter and is selected when neither no-start nor
            // no-deps is set. The other two variants each write their own flag.
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.group.start.hint")
            // Shown on reset only when one of the non-default start options is stored.
            visible = { it.isUpNoStart || it.isUpNoDeps }
            variant("default",
                    DockerBundle.message("DockerComposeDeploymentEditor.up.group.start.default"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.group.start.default.hint"),
                    getter = { !it.isUpNoStart && !it.isUpNoDeps })
            // Collects every option that conflicts with no-start. For example, with detach set and
            // attach-dependencies unset, the message names only detach. An empty list gives no
            // error, through incompatibleElementsErrorFor.
            variant("isUpNoStart",
                    DockerBundle.message("DockerComposeDeploymentEditor.up.no.start.name"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.no.start.actionHint"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.no.start.desc"),
                    { it.isUpNoStart },
                    { deployment, value -> deployment.isUpNoStart = value },
                    { runConfig ->
                      incompatibleElementsErrorFor(DockerBundle.message("DockerComposeDeploymentEditor.up.no.start.desc"),
                                                   buildList {
                                                     if (runConfig.isUpDetach)
                                                       add(DockerBundle.message("DockerComposeDeploymentEditor.up.detach.desc"))
                                                     if (runConfig.isUpAttachDependencies)
                                                       add(DockerBundle.message("DockerComposeDeploymentEditor.up.attach.deps.desc"))
                                                   })
                    })
            variant("isUpNoDeps",
                    DockerBundle.message("DockerComposeDeploymentEditor.no.deps.name"),
                    DockerBundle.message("DockerComposeDeploymentEditor.no.deps.actionHint"),
                    DockerBundle.message("DockerComposeDeploymentEditor.no.deps.desc"),
                    { it.isUpNoDeps },
                    { deployment, value -> deployment.isUpNoDeps = value })
          }
          variantableTag("up.group.attach",
                         DockerBundle.message("DockerComposeDeploymentEditor.up.group.attach.to")) {
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.group.attach.to.hint")
            // Shown on reset only when detach or attach-dependencies is stored. Otherwise the
            // default variant, which has only a getter, describes the state.
            visible = { it.isUpDetach || it.isUpAttachDependencies }
            variant("default",
                    DockerBundle.message("DockerComposeDeploymentEditor.up.group.attach.to.default"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.group.attach.to.default.hint"),
                    getter = { !it.isUpDetach && !it.isUpAttachDependencies }
            )
            // Lists what conflicts with detach: the exit-code combo box being visible in the UI,
            // no-start, and abort-on-container-exit. The first is UI state, while the other two
            // come from the configuration.
            variant("isUpDetach",
                    DockerBundle.message("DockerComposeDeploymentEditor.up.detach.name"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.detach.actionHint"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.detach.desc"),
                    { it.isUpDetach },
                    { deployment, value -> deployment.isUpDetach = value },
                    { runConfig ->
                      incompatibleElementsErrorFor(DockerBundle.message("DockerComposeDeploymentEditor.up.detach.desc"),
                                                   buildList {
                                                     if (myExitCodeFromComboBox.isVisible)
                                                       add(DockerBundle.message("DockerComposeDeploymentEditor.up.exit.code.from"))
                                                     if (runConfig.isUpNoStart)
                                                       add(DockerBundle.message("DockerComposeDeploymentEditor.up.no.start.desc"))
                                                     if (runConfig.isUpAbortOnContainerExit)
                                                       add(DockerBundle.message("DockerComposeDeploymentEditor.up.abort.on.exit.desc"))
                                                   })
                    })
            // Attach-dependencies conflicts only with no-start. When no-start is off, it returns
            // no error.
            variant("isUpAttachDependencies",
                    DockerBundle.message("DockerComposeDeploymentEditor.up.attach.deps.name"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.attach.deps.actionHint"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.attach.deps.desc"),
                    { it.isUpAttachDependencies },
                    { deployment, value -> deployment.isUpAttachDependencies = value },
                    { runConfig ->
                      if (runConfig.isUpNoStart) {
                        incompatibleElementsErrorFor(
                          DockerBundle.message("DockerComposeDeploymentEditor.up.attach.deps.desc"),
                          listOf(DockerBundle.message("DockerComposeDeploymentEditor.up.no.start.desc"))
                        )
                      } else null
                    })
          }
          variantableTag("up.group.recreate",
                         DockerBundle.message("DockerComposeDeploymentEditor.up.group.recreate")) {
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.group.recreate.hint")
            // Shown on reset only when force-recreate or no-recreate is stored.
            visible = { it.isUpForceRecreate || it.isUpNoRecreate }
            variant("default",
                    DockerBundle.message("DockerComposeDeploymentEditor.up.group.recreate.default"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.group.recreate.default.hint"),
                    getter = { !it.isUpForceRecreate && !it.isUpNoRecreate })
            variant("isUpForceRecreate",
                    DockerBundle.message("DockerComposeDeploymentEditor.up.force.recreate.name"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.force.recreate.actionHint"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.force.recreate.desc"),
                    { it.isUpForceRecreate },
                    { deployment, value -> deployment.isUpForceRecreate = value })
            // Reports the same conflicts as the always-recreate and renew-anon-volumes tags, here
            // seen from the no-recreate side, and only the ones actually set are listed.
            variant("isUpNoRecreate",
                    DockerBundle.message("DockerComposeDeploymentEditor.up.no.recreate.name"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.no.recreate.actionHint"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.no.recreate.desc"),
                    { it.isUpNoRecreate },
                    { deployment, value -> deployment.isUpNoRecreate = value },
                    { runConfig ->
                      incompatibleElementsErrorFor(DockerBundle.message("DockerComposeDeploymentEditor.up.no.recreate.desc"),
                                                   buildList {
                                                     if (runConfig.isUpAlwaysRecreate)
                                                       add(DockerBundle.message("DockerComposeDeploymentEditor.up.always.recreate.desc"))
                                                     if (runConfig.isUpRenewAnonVolumes)
                                                       add(DockerBundle.message("DockerComposeDeploymentEditor.up.renew.anon.volumes.desc"))
                                                   })
                    })
          }
          variantableTag("up.group.build",
                         DockerBundle.message("DockerComposeDeploymentEditor.up.group.build")) {
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.group.build.hint")
            // "Force build" is read through myDeploymentSourceType, and the isForceBuild variant
            // writes it back through applyForceBuild.
            visible = { it.isUpNoBuild || myDeploymentSourceType.isForceBuild(it) }
            variant("default",
                    DockerBundle.message("DockerComposeDeploymentEditor.up.group.build.default"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.group.build.default.hint"),
                    getter = { !it.isUpNoBuild && !myDeploymentSourceType.isForceBuild(it) })
            variant("isUpNoBuild",
                    DockerBundle.message("DockerComposeDeploymentEditor.up.no.build.name"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.no.build.actionHint"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.no.build.desc"),
                    { it.isUpNoBuild },
                    { deployment, value -> deployment.isUpNoBuild = value })
            variant("isForceBuild",
                    DockerBundle.message("DockerComposeDeploymentEditor.up.build.name"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.build.actionHint"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.build.desc"),
                    { myDeploymentSourceType.isForceBuild(it) },
                    { deployment, value -> myDeploymentSourceType.applyForceBuild(deployment, value) })
          }
          variantableTag("up.group.stop.containers",
                         DockerBundle.message("DockerComposeDeploymentEditor.up.group.stop.containers")) {
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.group.stop.containers.hint")
            // Shown on reset only when abort-on-container-exit is stored.
            visible = { it.isUpAbortOnContainerExit }
            variant("default",
                    DockerBundle.message("DockerComposeDeploymentEditor.up.group.stop.containers.default"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.group.stop.containers.default.hint"),
                    getter = { !it.isUpAbortOnContainerExit },
                    setter = { deployment, value -> deployment.isUpAbortOnContainerExit = value })
            variant("isUpAbortOnContainerExit",
                    DockerBundle.message("DockerComposeDeploymentEditor.up.abort.on.exit.name"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.abort.on.exit.actionHint"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.abort.on.exit.desc"),
                    { it.isUpAbortOnContainerExit },
                    { deployment, value -> deployment.isUpAbortOnContainerExit = value },
                    {
                      // Abort-on-container-exit conflicts only with detach. The detach variant
                      // reports the same pair from its side.
                      if (it.isUpDetach) {
                        incompatibleElementsErrorFor(DockerBundle.message("DockerComposeDeploymentEditor.up.abort.on.exit.desc"),
                                                     listOf(DockerBundle.message("DockerComposeDeploymentEditor.up.detach.desc")))
                      } else null
                    })
          }
        }
      })
    }
  }

  /**
   * Formats the shared "incompatible" message from the element and the joined list of conflicting
   * elements. When nullize gives null for the list, no ValidationInfo is created.
   */
  @Nls
  private fun incompatibleElementsErrorFor(element: String, incompatibleElements: List<String>?): ValidationInfo? =
    nullize(incompatibleElements)?.let {
      ValidationInfo(DockerBundle.message("DockerComposeDeploymentEditor.incompatible.error.mask", element, myJoinToString(it)))
    }

  /**
   * Does nothing until some services are loaded. The popup's x offset is the field width minus the
   * preferred space of the expandable text field's extensions. For example, a 300 px field with 40
   * px of extensions anchors the popup at x = 260, just below the field (y = field height).
   */
  private fun showServicesPopup(servicesField: TextFieldWithBrowseButton, onChosen: (String) -> Unit, isChecked: (String) -> Boolean) {
    // Reads the current load state once, so the emptiness check and the popup use the same set.
    val services = services
    if (services.isEmpty()) return
    val popup = DockerServicesPopup(project, services, onChosen, isChecked)
    val width = servicesField.let {
      (if (it is DockerComposeServicesField)
        it.size.width - it.expandableTextField.extensions.filterNotNull().sumOf { it.preferredSpace } else
          it.size.width)
    }
    popup.show(RelativePoint(servicesField, Point(width,
                                                  servicesField.size.height)))
  }

  /**
   * The primary source file comes first, followed by the secondary files in order. Entries that
   * resolvePath cannot resolve are dropped.
   */
  private fun computeComposeFiles(settings: DockerDeploymentConfiguration): List<Path> =
    listOf(settings.sourceFilePath).plus(settings.secondarySourceFiles)
      .mapNotNull { resolvePath(project, it) }

  /**
   * An empty set means both "not loaded yet" and "loading failed", so callers cannot tell those
   * cases from a file that really has no services.
   */
  internal val services: Set<String>
    get() = when (val state = myServicesLoadStateFlow.value) {
      InitialState -> emptySet()
      is ServicesLoaded -> state.services
      is ServicesLoadingFailed -> emptySet()
    }


  /**
   * Called from the change listener, so it runs on the EDT, although the annotation does not
   * assert it. The field is first marked as loading, and then the new list is handed to the flow
   * that triggers the load.
   */
  @RequiresEdt(generateAssertion = false)
  private fun handleSourceFilesChanged() {
    val configurationFiles = myComposeFileField.component.getConfigurationFiles()

    LOG.debug { "The list of Compose configuration files changed: $configurationFiles" }

    myServicesField.component.onServicesLoading()
    // preparing the value for loading the list of services
    myComposeFilesFlow.tryEmit(configurationFiles)
  }

  /**
   * Applies a load state to the UI. A successful load marks the services field as loaded and
   * replaces the exit-code choices, and a failure shows the error message on the services field.
   */
  @RequiresEdt(generateAssertion = false)
  internal fun onServicesLoadStateUpdated(servicesLoadState: ServicesLoadState) {
    when (servicesLoadState) {
      InitialState -> {}
      is ServicesLoaded -> {
        myServicesField.component.onServicesSuccessfullyLoaded()
        // The old names are removed first, so services from previously chosen files do not stay
        // among the exit-code choices.
        myExitCodeComboBoxModel.removeAll()
        myExitCodeComboBoxModel.add(servicesLoadState.services.toList())
      }
      is ServicesLoadingFailed -> {
        myServicesField.component.onServicesLoadFailure(
          @Suppress("HardCodedStringLiteral")
          servicesLoadState.errorMessage
        )
      }
    }
  }

  /**
   * The `when` expressions over this type have no else branch, so adding a new state makes the
   * compiler require handling in `services`, the services validation and
   * onServicesLoadStateUpdated.
   */
  internal sealed interface ServicesLoadState
  /**
   * No file list has been emitted yet.
   */
  private data object InitialState : ServicesLoadState
  /**
   * Service names read from the latest file list, empty when that list was empty.
   */
  private data class ServicesLoaded(val services: Set<String>) : ServicesLoadState
  /**
   * The load threw an error that was not a cancellation. Its localized message is shown on the
   * services field.
   */
  private data class ServicesLoadingFailed(@NlsSafe val errorMessage: String) : ServicesLoadState

  companion object {
    /**
     * Reset joins paths with this separator, while apply splits on the bare ';' and trims, so
     * extra spaces around entries are tolerated.
     */
    private const val ENV_FILES_SEPARATOR = "; "
    private const val ENV_FILES_SPLITTER = ';'

    private val LOG = Logger.getInstance(DockerComposeDeploymentEditor::class.java)

    /**
     * Returns this result unchanged unless it holds a ProcessCanceledException or
     * CancellationException, which it throws instead. This lets runCatching wrap a cancellable
     * call without turning cancellation into an ordinary failure, so mapLatest and scope
     * cancellation still stop the load instead of showing an error.
     */
    internal fun <T> Result<T>.rethrowCancellationExceptions(): Result<T> {
      exceptionOrNull()?.let {
        if (it is ProcessCanceledException || it is CancellationException) throw it
      }
      return this
    }
  }
}
