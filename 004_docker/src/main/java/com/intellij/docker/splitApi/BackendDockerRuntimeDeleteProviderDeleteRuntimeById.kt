/*
 * Deletes the given Docker runtimes inside a background progress task tied to the project, so the
 * suspending deletion shows a localized status message while it runs.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress

internal suspend fun runDeleteRuntimeById(project: Project, runtimes: List<DockerRuntime>) {
  val message = DockerBundle.message("DockerDeleteProvider.background.message")
  withBackgroundProgress(project, message) {
    deleteRuntimes(runtimes)
  }
}
