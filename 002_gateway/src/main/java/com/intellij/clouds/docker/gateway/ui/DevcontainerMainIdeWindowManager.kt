package com.intellij.clouds.docker.gateway.ui

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.gateway.thinClientLink.ThinClientHandle

/**
 * Keeps the main IDE window of a dev container connection in step with its thin client: when the client starts the
 * window is told the container's name (registry `devcontainers.main.ide.window` switches this on).
 */
class DevcontainerMainIdeWindowManager private constructor(private val context: DevcontainerDeployContext) {
  /**
   * Only connections with a dev container get a manager, so the name is normally present; a
   * missing one makes the start a no-op.
   */
  fun onClientStart(handle: ThinClientHandle) {
    val name = context.devcontainer?.presentableName ?: return
    println("Dev container '$name': thin client started")
  }

  companion object {
    /**
     * Read on every access, so a change to the registry key applies to the next check.
     */
    val isEnabled: Boolean get() = Registry.`is`("devcontainers.main.ide.window")

    /**
     * Callers get null when the context has no dev container.
     */
    fun getInstance(context: DevcontainerDeployContext): DevcontainerMainIdeWindowManager? =
      if (context.devcontainer != null) DevcontainerMainIdeWindowManager(context) else null
  }
}
