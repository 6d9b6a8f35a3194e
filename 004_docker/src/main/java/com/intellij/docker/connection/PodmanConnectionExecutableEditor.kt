/*
 * Builds the settings panel for choosing the Podman executable: a checkbox turns automatic
 * detection on or off, and an indented path field with a file chooser shows only while it is off.
 * Both controls report the effective executable to the callback after each change. resetEditorFrom
 * loads the checkbox and path from the configuration, applyEditorTo writes them back, and
 * isModified compares them. Connection tests run through a SingleTaskExecutor that is cancelled
 * when the editor is disposed.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.components.JBTextFieldWithHint
import com.intellij.docker.ui.utils.onTextChanged
import com.intellij.docker.ui.utils.withFileDescriptor
import com.intellij.docker.ui.utils.withValidator
import com.intellij.docker.utils.SingleTaskExecutor
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.concurrency.annotations.RequiresEdt
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlin.Result

internal class PodmanConnectionExecutableEditor(
  coroutineScope: CoroutineScope,
  private val defaultPodmanExePath: String,
  private val onPodmanExecutableSettingsChanged: (String) -> Unit,
) : DockerConnectionConfigurator.ContributedExecutableEditor() {
  /**
   * Starts as true, so detection is on until resetEditorFrom runs; the path panel's visibility
   * follows the negation of this property.
   */
  private val detectBinaryPathsAutomatically = AtomicBooleanProperty(true)
  /**
   * Registered with the editor's Disposer so it is disposed with the editor; internal so the
   * version-check closure can show its result next to this field.
   */
  internal val podmanPath = TextFieldWithBrowseButton(JBTextFieldWithHint(25)).also {
    Disposer.register(this, it)
  }

  private val singleTaskExecutor = SingleTaskExecutor(coroutineScope).also {
    Disposer.register(this) { it.cancel() }
  }

  override fun createEditor(): JComponent {
    return panel {
      row {
        checkBox(DockerBundle.message("PodmanConnectionConfigurator.checkbox.detect.executable.paths.automatically"))
          .bindSelected(detectBinaryPathsAutomatically)
          .onChanged {
            // Sets the property explicitly so that getPodmanExecutable, called right after, reads
            // the checkbox's new state.
            if (it.isSelected) {
              detectBinaryPathsAutomatically.set(true)
            } else {
              detectBinaryPathsAutomatically.set(false)
            }
            onPodmanExecutableSettingsChanged(getPodmanExecutable())
          }
      }
      panel {
        row(DockerBundle.message("PodmanConnectionExecutableEditor.podman.executable")) {
          cell(podmanPath).withFileDescriptor(
            null,
            DockerBundle.message("PodmanConnectionExecutableEditor.choose.podman.executable.location"),
            PODMAN_DEFAULT_EXECUTABLE
          ).align(AlignX.FILL).withValidator().applyToComponent {
            // Fires on every edit, but while detection is on the callback still receives the
            // default path.
            onTextChanged {
              onPodmanExecutableSettingsChanged(getPodmanExecutable())
            }
          }
        }
      }.customize(UnscaledGaps(left = 15))
        .visibleIf(detectBinaryPathsAutomatically.not())
    }
  }

  private fun getPodmanExecutable(): String {
    // With detection off and the text "  /opt/podman ", this returns "/opt/podman".
    return if (detectBinaryPathsAutomatically.get()) defaultPodmanExePath else podmanPath.text.trim()
  }

  override fun resetEditorFrom(s: DockerCloudConfiguration) {
    // A null setting counts as enabled; only an explicit false turns detection off.
    detectBinaryPathsAutomatically.set(s.autoDetectExePaths != false)
    // A missing map or key falls back to the default path.
    podmanPath.text = s.contributedData?.get("PodmanConnectionConfigurator.PodmanExecutable") as String? ?: defaultPodmanExePath
  }

  override fun applyEditorTo(s: DockerCloudConfiguration) {
    s.autoDetectExePaths = detectBinaryPathsAutomatically.get()
    // Stores the untrimmed text, even while detection is on; nothing is stored when
    // contributedData is null.
    s.contributedData?.put("PodmanConnectionConfigurator.PodmanExecutable", podmanPath.text)
  }

  override fun isModified(config: DockerCloudConfiguration): Boolean {
    // Compares the raw text, so a missing key reads as modified, as does a null autoDetectExePaths
    // against true.
    return ((config.contributedData?.get("PodmanConnectionConfigurator.PodmanExecutable") as String?) != podmanPath.text
            || config.autoDetectExePaths != detectBinaryPathsAutomatically.get())
  }

  @RequiresEdt
  override fun testConnectionOn(configuration: DockerCloudConfiguration, callback: (Result<Unit>) -> Unit) {
    // Captured on the EDT and passed to the closure with the configuration and this editor.
    val callerModalityState = ModalityState.current()
    singleTaskExecutor.exec(PodmanConnectionExecutableEditorTestConnectionOnClosure(callerModalityState, configuration, this@PodmanConnectionExecutableEditor), callback)
  }
}
