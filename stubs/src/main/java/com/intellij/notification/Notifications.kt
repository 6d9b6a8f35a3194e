// Stand-in for the IDE platform's notification bus: a notified notification prints on the console.
package com.intellij.notification

import com.intellij.openapi.project.Project

interface Notifications {
  object Bus {
    @JvmStatic fun notify(notification: Notification, project: Project?) = notification.notify(project)
  }
}
