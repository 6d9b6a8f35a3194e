// Stand-in for the IDE platform's notifications: the console host prints them to stdout.
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR, IDE_UPDATE }

open class Notification(val groupId: String, var title: String, var content: String, val type: NotificationType) {
  constructor(groupId: String, content: String, type: NotificationType) : this(groupId, "", content, type)

  fun notify(project: Project?) {
    val head = if (title.isEmpty()) "" else "$title: "
    host.ConsoleIO.out.println("[notification ${type.name.lowercase()}] $head$content")
  }

  val actions: MutableList<com.intellij.openapi.actionSystem.AnAction> = mutableListOf()

  fun addAction(action: com.intellij.openapi.actionSystem.AnAction): Notification = apply {
    actions += action
    (action as? NotificationAction)?.notification = this
  }

  var isExpired: Boolean = false
    private set

  /**
   * Only sets the flag; unlike the platform's expire, it hides nothing and runs no listeners.
   */
  fun expire() { isExpired = true }
}
