/*
 * Shows the minikube connection in a read-only text field, with the API URL as its text and the
 * minikube version as its hint. Selection changes from the configurator panel are forwarded to the
 * field, which uses them to decide whether an error icon may be painted. Resetting from and
 * applying to a configuration leave the configuration untouched.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerConnectionInfo
import com.intellij.docker.ui.components.JBTextFieldWithHint
import com.intellij.docker.ui.utils.DockerConfigurablesUtil
import com.intellij.icons.AllIcons
import java.awt.Graphics
import javax.swing.JComponent

internal class MinikubeConnectionEditor(version: String, connect: DockerConnectionInfo) : DockerConnectionConfigurator.ContributedEditor() {
  private val myField = MyField().withConnectionData(version, connect)

  override fun createEditor(): JComponent = myField

  override fun setEditorIsSelected(selected: Boolean) {
    myField.setEditorActive(selected)
    super.setEditorIsSelected(selected)
  }

  override fun resetEditorFrom(s: DockerCloudConfiguration) {
  }

  override fun applyEditorTo(s: DockerCloudConfiguration) {
  }


  /**
   * The fatal-error icon is painted only when an error is recorded and the editor is currently
   * selected.
   */
  private class MyField : JBTextFieldWithHint() {

    private var hasError = false
    private var allowToShowError: Boolean = false

    init {
      isEditable = false
    }

    /**
     * Clears the error flag and tooltip before showing new data. It returns this so the field can
     * be built and filled in one expression.
     */
    fun withConnectionData(version: String, connection: DockerConnectionInfo): MyField {
      hasError = false
      text = connection.apiUrl
      hint = version
      toolTipText = null
      repaint()
      return this
    }

    /**
     * Repaints immediately so the error icon appears or disappears as soon as the selection
     * changes.
     */
    fun setEditorActive(configuratorChosen: Boolean) {
      this.allowToShowError = configuratorChosen
      repaint()
    }

    override fun doPaintComponent(g: Graphics) {
      if (hasError && allowToShowError) {
        DockerConfigurablesUtil.paintHintIcon(g, this, AllIcons.Ide.FatalError)
      }
    }
  }
}
