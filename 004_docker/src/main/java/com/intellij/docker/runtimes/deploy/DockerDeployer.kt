package com.intellij.docker.runtimes.deploy

import com.intellij.docker.runtimes.DockerDeferredRuntime
import com.intellij.docker.runtimes.DockerRuntimeBase
import java.util.function.Supplier

/** Carries out one deployment (a container, an image or a compose project) and gives the runtime it made. */
interface DockerDeployer<T : DockerRuntimeBase> {
  /** The title of the deployment log tab; null for the default one. */
  fun getTabTitle(): Supplier<String>?

  suspend fun deploy(promise: DockerDeferredRuntime<T>, displayName: String): T
}
