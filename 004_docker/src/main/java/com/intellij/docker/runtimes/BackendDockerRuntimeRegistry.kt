/*
 * Provides one registry of Docker runtimes per project, declared as a project-level service and
 * fetched through getInstance.
 */
package com.intellij.docker.runtimes

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * Project-level registry of [DockerRuntime]s.
 */
@Service(Service.Level.PROJECT)
class BackendDockerRuntimeRegistry : DockerRuntimeRegistry<DockerRuntime>() {

  companion object {
    /**
     * Returns the instance kept by this project's service container, so every caller with the same
     * project shares one registry.
     */
    fun getInstance(project: Project): BackendDockerRuntimeRegistry = project.service()
  }

}
