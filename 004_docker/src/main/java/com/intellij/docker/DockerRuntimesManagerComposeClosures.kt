package com.intellij.docker

import com.intellij.docker.runtimes.ComposeApplicationRuntime
import com.intellij.docker.runtimes.ComposeServiceRuntime

/** The service runtimes of one compose project. */
internal object DockerRuntimesManagerComposeServiceRuntimesClosure : (DisposeOnRemoveMap<String, ComposeServiceRuntime>) -> Sequence<ComposeServiceRuntime> {
  /**
   * Lazy: the values are read only when the sequence is iterated, so later map changes can show.
   */
  override fun invoke(services: DisposeOnRemoveMap<String, ComposeServiceRuntime>): Sequence<ComposeServiceRuntime> = services.values.asSequence()
}

/** The compose project a service belongs to. */
internal object DockerRuntimesManagerComposeApplicationRuntimesClosure2 : (ComposeServiceRuntime) -> ComposeApplicationRuntime {
  /**
   * Leads a service runtime to its compose project.
   */
  override fun invoke(service: ComposeServiceRuntime): ComposeApplicationRuntime = service.parent
}

/** A compose project is known by its name. */
internal object DockerRuntimesManagerComposeApplicationRuntimesClosure3 : (ComposeApplicationRuntime) -> String {
  /**
   * Projects with the same name count as the same project.
   */
  override fun invoke(application: ComposeApplicationRuntime): String = application.composeProjectName
}
