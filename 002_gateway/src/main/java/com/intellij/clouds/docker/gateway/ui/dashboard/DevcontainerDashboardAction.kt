/*
 * Shows a toolbar button for projects that run on a Docker-backed Eel machine, and opens the
 * devcontainer dashboard in a popup when it is clicked. `update` hides the action unless the
 * project's Eel machine is a `DockerEelMachine`, and then uses that machine's descriptor name as
 * the button text. `actionPerformed` builds the dashboard panel and anchors the popup to the
 * clicked component when there is one, or centres it over the context component.
 */
package com.intellij.clouds.docker.gateway.ui.dashboard

import com.intellij.docker.ijent.DockerEelMachine
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.roots.ui.configuration.actions.IconWithTextAction
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.platform.eel.provider.getEelMachine
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.JBDimension
import javax.swing.JComponent

class DevcontainerDashboardAction : IconWithTextAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val panel = createDevcontainerDashboard(project)
        val dlg = JBPopupFactory.getInstance().createComponentPopupBuilder(panel, null)
            .setRequestFocus(true)
            .setFocusable(true)
            .setMovable(true)
            .setMinSize(JBDimension(500, 100))
            .createPopup()
        // If the action came from a component, such as the toolbar button, the popup opens below
        // that component's lower-left corner. Otherwise it is centred on the context component,
        // and if neither exists the popup is never shown.
        val jComponent = e.inputEvent?.component as? JComponent

        if (jComponent != null) {
            dlg.show(RelativePoint.getSouthWestOf(jComponent))
        }
        else {
            val component = e.dataContext.getData(PlatformDataKeys.CONTEXT_COMPONENT)
            if (component != null) {
                dlg.showInCenterOf(component)
            }
        }
    }

    override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
        return object : ActionButtonWithText(this, presentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE) {
            /**
             * The down arrow marks this button as one that opens a popup rather than acting at
             * once.
             */
            override fun shallPaintDownArrow(): Boolean = true
        }
    }

    /**
     * `update` only reads the project's Eel machine, so it runs on a background thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val presentation = e.presentation
        // The action starts hidden, so a missing project or a non-Docker machine leaves it
        // invisible.
        presentation.isVisible = false

        val project = e.project
        if (project != null) {
            val machine = project.getEelMachine() as? DockerEelMachine
            if (machine != null) {
                presentation.isVisible = true
                presentation.text = machine.descriptor.name
            }
        }
    }
}
