/*
 * Wraps the captured DockerTreeFilter as a predicate, returning whatever applyFilter gives for
 * each runtime passed in.
 */
package com.intellij.docker

import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.view.DockerTreeFilter

internal class DockerRuntimesManagerComposeApplicationRuntimesClosure(
  private val filter: DockerTreeFilter,
) : (DockerRuntime) -> Boolean {
  override fun invoke(application: DockerRuntime): Boolean = filter.applyFilter(application)
}
