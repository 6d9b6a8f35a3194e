// Stand-in for the IDE platform's project lifecycle listener.
package com.intellij.openapi.project

interface ProjectManagerListener {
  fun projectOpened(project: Project) {}
  fun projectClosing(project: Project) {}
  fun projectClosed(project: Project) {}
}

interface DumbAware
