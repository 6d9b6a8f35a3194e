package com.intellij.docker.ui.scaffold

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import org.jetbrains.annotations.Nls
import javax.swing.Icon

/** A button that runs the action [actionId] on the dashboard; it is enabled while [enableOn] holds for the action. */
fun Scaffold.SimpleSegment.button(icon: Icon?, @Nls name: String? = null, actionId: String, enableOn: (AnAction) -> Boolean = { true }) {
  // The action is looked up on every drawing; an id with no registered action gives a disabled
  // button.
  val isEnabled = { ActionManager.getInstance().getAction(actionId)?.let(enableOn) ?: false }
  // Runs the action with the button as its context component and "DockerDashboard" as the place;
  // an id no longer registered does nothing.
  buttons += Scaffold.SimpleSegment.Button(icon, name ?: actionText(actionId), isEnabled) { component ->
    ActionManager.getInstance().getAction(actionId)?.let { ActionManager.getInstance().tryToExecute(it, null, component, "DockerDashboard", true) }
  }
}

fun Scaffold.SimpleSegment.button(@Nls name: String, actionId: String, enableOn: (AnAction) -> Boolean = { true }) =
  button(null, name, actionId, enableOn)

fun Scaffold.SimpleSegment.button(actionId: String, enableOn: (AnAction) -> Boolean = { true }) = button(null, null, actionId, enableOn)

/** An action offered besides the buttons (in the real layout under "more"). */
fun Scaffold.SimpleSegment.additionalAction(actionId: String) = button(null, null, actionId)

fun Scaffold.SimpleSegment.additionalAction(@Nls text: String, icon: Icon?, handler: () -> Unit) {
  buttons += Scaffold.SimpleSegment.Button(icon, text, { true }) { handler() }
}

/**
 * Falls back to the id itself when the action is unknown or has no text.
 */
private fun actionText(actionId: String): String =
  ActionManager.getInstance().getAction(actionId)?.templatePresentation?.text ?: actionId

/** A button of the action [id], with its own icon and tooltip when given. */
fun Scaffold.SimpleSegment.button(id: String, icon: Icon? = null, @Nls tooltip: String? = null) = button(icon, tooltip, id)
