// Stand-in for the IDE platform's NotificationAction: a link under a notification that runs an action.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

abstract class NotificationAction(text: String) : AnAction(text) {
  internal var notification: Notification? = null

  /**
   * Takes the notification it was added to, else a blank one; the platform reads it from the
   * event.
   */
  override fun actionPerformed(e: AnActionEvent) = actionPerformed(e, notification ?: Notification("", "", NotificationType.INFORMATION))

  open fun actionPerformed(e: AnActionEvent, notification: Notification) {}

  companion object {
    @JvmStatic
    fun create(text: String, action: (AnActionEvent, Notification) -> Unit): NotificationAction = object : NotificationAction(text) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) = action(e, notification)
    }

    @JvmStatic
    fun createSimple(text: String, action: Runnable): NotificationAction = object : NotificationAction(text) {
      override fun actionPerformed(e: AnActionEvent) = action.run()
    }
  }
}
