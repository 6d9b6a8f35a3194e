/*
 * Predicate over DockerRuntime that returns the captured filter's applyFilter result for each
 * runtime, with no other check.
 */
package com.intellij.docker

import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.view.DockerTreeFilter

internal class DockerRuntimesManagerComposeServiceRuntimesClosure2(
  private val filter: DockerTreeFilter,
) : (DockerRuntime) -> Boolean {
  override fun invoke(service: DockerRuntime): Boolean = filter.applyFilter(service)
}
