/*
 * Shows a list popup of service names, where each row has a check mark if isChecked reports it as
 * selected. Choosing a row passes the name to onChosen. The list is then repainted, so the marks
 * re-read isChecked and show the new state. For lists of 10 or more services, speed search is
 * always shown, and mnemonic navigation is turned off.
 */
package com.intellij.docker.deployment.ui.compose

import com.intellij.docker.i18n.DockerBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.ui.popup.list.ListPopupImpl
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.EmptyIcon
import org.jetbrains.annotations.Nls
import java.awt.event.InputEvent
import javax.swing.Icon

internal class DockerServicesPopup(project: Project,
                                   services: Set<String>,
                                   onChosen: (String) -> Unit,
                                   isChecked: (String) -> Boolean,
                                   needShowSpeedSearch: Boolean = services.size >= 10) :
  ListPopupImpl(project, MyListPopupStep(services.toList(), onChosen, isChecked, needShowSpeedSearch)) {

  init {
    if (needShowSpeedSearch) {
      setSpeedSearchAlwaysShown()
    }
  }

  /**
   * Instead of the base handling of the step returned from onChosen, it repaints and revalidates
   * the list so the icons reflect the toggled state, and reports false.
   */
  override fun handleNextStep(nextStep: PopupStep<*>?, parentValue: Any?, e: InputEvent?): Boolean {
    component.repaint()
    component.revalidate()
    return false
  }

   private class MyListPopupStep(services: List<String>,
                                 private val onChosen: (String) -> Unit,
                                 private val isChecked: (String) -> Boolean,
                                 private val needShowSpeedSearch: Boolean) : BaseListPopupStep<String>(TITLE, services) {

    override fun onChosen(selectedValue: String, finalChoice: Boolean): PopupStep<*>? {
      onChosen.invoke(selectedValue)
      return FINAL_CHOICE
    }

    override fun getIconFor(value: String): Icon = if (isChecked.invoke(value)) AllIcons.Actions.Checked else ICON_UNCHECKED

    /**
     * Mnemonics are off while speed search is on, so typed letters go to the search field.
     */
    override fun isMnemonicsNavigationEnabled(): Boolean = !needShowSpeedSearch

    override fun isSpeedSearchEnabled(): Boolean = needShowSpeedSearch
  }

  companion object {
    @Nls
    private val TITLE = DockerBundle.message("DockerComposeDeploymentEditor.services.popup.title")
    /**
     * An empty 12-pixel icon, scaled like the check icon, keeps unchecked rows aligned with
     * checked ones.
     */
    private val ICON_UNCHECKED: Icon = JBUIScale.scaleIcon(EmptyIcon.create(12))
  }
}
