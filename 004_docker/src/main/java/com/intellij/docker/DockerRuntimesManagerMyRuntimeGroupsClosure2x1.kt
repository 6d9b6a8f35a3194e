/*
 * Supplies a suspend sequence body, built once around the manager, that yields six group runtimes,
 * each new one made from the manager's context and project.
 */
package com.intellij.docker

import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.runtimes.DockerRuntimeBase

/**
 * Yields the top-level runtime groups of the manager, in display order.
 */
internal class DockerRuntimesManagerMyRuntimeGroupsClosure2x1(
  manager: DockerRuntimesManager,
) : suspend (SequenceScope<DockerGroupRuntime<out DockerRuntimeBase>>) -> Unit by run<suspend SequenceScope<DockerGroupRuntime<out DockerRuntimeBase>>.() -> Unit>({ {
  // The receiver lambda has the same function type as the implemented interface, so run can return
  // it as the delegate; each invoke builds fresh groups.
  yield(DockerGroupRuntime.ComposeApplicationsGroup(manager.context, manager.project))
  yield(DockerGroupRuntime.DevcontainersGroup(manager.context, manager.project))
  yield(DockerGroupRuntime.ContainersGroup(manager.context, manager.project))
  yield(DockerGroupRuntime.ImagesGroup(manager.context, manager.project))
  yield(DockerGroupRuntime.NetworksGroup(manager.context, manager.project))
  // Nothing follows, so the sequence ends after these six groups.
  yield(DockerGroupRuntime.VolumesGroup(manager.context, manager.project))
} })
