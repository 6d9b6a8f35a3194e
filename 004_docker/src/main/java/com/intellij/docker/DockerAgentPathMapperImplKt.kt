/*
 * Provides the factory that builds a path mapper for a configuration, and chooses which
 * PathMacroManager that mapper uses.
 */
@file:JvmName("DockerAgentPathMapperImplKt")

package com.intellij.docker

import com.intellij.docker.agent.DockerAgentPathMapper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.PathMacroManager
import com.intellij.openapi.project.Project

fun DockerCloudConfiguration.createPathMapper(project: Project? = null): DockerAgentPathMapper {
  return DockerAgentPathMapperImpl(project, this)
}

internal fun getPathMacroManager(project: Project?): PathMacroManager? {
  // Falls back to the application-level manager when there is no project
  val hasMacroManager: ComponentManager? = project ?: ApplicationManager.getApplication()
  // This returns null only when there is neither a project nor an application.
  return hasMacroManager?.let { PathMacroManager.getInstance(it) }
}
