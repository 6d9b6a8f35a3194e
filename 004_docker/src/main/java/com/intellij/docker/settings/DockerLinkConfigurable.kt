/*
 * Edits one Docker container link: the target container name is picked in a sorted combo box, an
 * alias is typed into a text field, and a label shows the loading status. reset copies the link
 * into the fields and launches ContainerNamesLoader in a child coroutine scope. The loader hands a
 * background task to ProgressManager, and that task's result comes back through finished, which
 * refills the combo box. apply writes the fields back to the link, and disposeUIResources flags
 * disposal and cancels the scope so that late results are dropped.
 */
package com.intellij.docker.settings

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.settings.DockerLinkImpl
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.text.StringUtil
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.ui.SortedComboBoxModel
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.containers.ContainerUtil

import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JTextField

import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.jetbrains.annotations.Nls

class DockerLinkConfigurable(private val link: DockerLinkImpl,
                             internal val server: RemoteServer<DockerCloudConfiguration>) : Configurable {
  private val myAliasTextField = JTextField()
  private val myLoadStatusLabel = JBLabel()
  /**
   * Names are kept ordered ignoring case, so "Web" and "api" sort as api, Web.
   */
  private val myNameComboBoxModel = SortedComboBoxModel(String.CASE_INSENSITIVE_ORDER)
  private val myNameComboBox: JComboBox<String> = ComboBox(myNameComboBoxModel)
  /**
   * Every loader launched by reset runs in this scope, so cancelling it in disposeUIResources
   * stops any load still running.
   */
  private val myScope = DockerMainCoroutineScopeHolder.getInstance().createChildScope()
  /**
   * finished checks this flag, so a load that completes after the form is gone leaves the widgets
   * untouched.
   */
  private var myDisposed = false

  override fun getDisplayName(): String {
    return DockerBundle.message("configurable.DockerLinkConfigurable.display.name")
  }

  override fun createComponent(): JComponent {
    return panel {
      row {
        cell(myNameComboBox)
          .align(Align.FILL)
          .label(DockerBundle.message("configurable.DockerLinkConfigurable.name.text"))
      }
      row {
        cell(myAliasTextField)
          .align(Align.FILL)
          .label(DockerBundle.message("configurable.DockerLinkConfigurable.alias.text"))
      }
      row {
        cell(myLoadStatusLabel)
      }
    }
  }

  override fun isModified(): Boolean {
    return true
  }

  @Throws(ConfigurationException::class)
  override fun apply() {
    val selected = myNameComboBox.selectedItem
    // A null or empty selection throws and leaves the link unchanged; a blank alias is stored as
    // null through nullize.
    if (selected != null && !StringUtil.isEmpty(selected.toString())) {
      link.name = selected.toString()
      link.alias = StringUtil.nullize(myAliasTextField.text)
    } else {
      throw ConfigurationException(DockerBundle.message("DockerLinkConfigurable.error.name.required"))
    }
  }

  override fun reset() {
    val linkName = link.name
    // The stored name is selected before loading, so finished can read it back from the model and
    // restore it after the refill.
    myNameComboBox.selectedItem = linkName
    myAliasTextField.text = link.alias
    // Each reset starts a fresh load, so reopening the form re-queries the containers.
    myScope.launch { ContainerNamesLoader().run() }
  }

  override fun getHelpTopic(): String {
    return "reference.docker.deploy.links"
  }

  override fun disposeUIResources() {
    myDisposed = true
    myScope.cancel()
  }

  inner class ContainerNamesLoader {
    suspend fun run() {
      setStatus(DockerBundle.message("configurable.DockerLinkConfigurable.ContainerNamesLoader.task.title"))
      // Background task that loads the containers and hands them to finished()
      ProgressManager.getInstance().run(DockerLinkConfigurableContainerNamesLoaderRunInlinedRunBackgroundableTaskDefaultClosure(
        null, DockerBundle.message("configurable.DockerLinkConfigurable.ContainerNamesLoader.task.title"), true,
        this@DockerLinkConfigurable, this))
    }

    /**
     * A null collection clears the status but keeps the current list; otherwise only the part
     * after the last slash is listed, so "/db" becomes "db".
     */
    internal fun finished(containers: Collection<DockerAgentContainer>?) {
      if (myDisposed) return
      setStatus("")
      if (containers == null) return
      // Saved before clear, because clearing the model drops its selection.
      val selectedItem = myNameComboBoxModel.selectedItem as String?
      myNameComboBoxModel.clear()
      for (container in containers) {
        val name = container.containerName
        if (name != null) {
          myNameComboBoxModel.add(ContainerUtil.getLastItem(StringUtil.split(name, "/")))
        }
      }
      // The selection is restored only when one existed, so an empty form stays empty after
      // loading.
      if (!StringUtil.isEmpty(selectedItem)) {
        myNameComboBoxModel.setSelectedItem(selectedItem)
      }
    }

    private fun setStatus(status: @Nls String) {
      myLoadStatusLabel.text = status
    }
  }
}
