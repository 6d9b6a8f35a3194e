// Stand-in for the IDE platform's project close listener (application level): the console host publishes it when a project closes.
package com.intellij.openapi.project

import com.intellij.util.messages.Topic

interface ProjectCloseListener {
  fun projectClosed(project: Project) {}

  companion object {
    @Topic.AppLevel
    @JvmField
    val TOPIC: Topic<ProjectCloseListener> = Topic(ProjectCloseListener::class.java, Topic.BroadcastDirection.NONE)
  }
}
