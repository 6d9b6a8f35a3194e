package com.intellij.docker.ui.utils

import com.intellij.docker.i18n.DockerBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.Nls

/** Shows a notification of the Docker group. */
fun dockerNotification(@Nls message: String, type: NotificationType = NotificationType.INFORMATION, project: Project? = null) {
  // The title is always the bundle's notification title; a null project ties the notification to
  // no single project.
  Notification(DOCKER_NOTIFICATION_GROUP, DockerBundle.message("notification.title"), message, type).notify(project)
}

/** Shows a failure as an error notification: its message, or its kind when it has none. */
fun dockerErrorNotification(error: Throwable, project: Project? = null) =
  dockerNotification(error.message ?: error.javaClass.simpleName, NotificationType.ERROR, project)

private const val DOCKER_NOTIFICATION_GROUP = "Docker"
