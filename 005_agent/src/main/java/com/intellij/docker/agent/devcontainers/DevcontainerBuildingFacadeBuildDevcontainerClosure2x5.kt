package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.devcontainers.model.DevcontainerProperties
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the container lifecycle commands of [model] on [devcontainer] in order.
 *
 * @param devcontainer Devcontainer to operate on
 * @param model Devcontainer metadata model
 * @param initializationPromise completed when initialization is complete, based on [DevcontainerProperties.WaitFor];
 * it is always completed when the lifecycle ends, also on failure
 */
internal class DevcontainerBuildingFacadeBuildDevcontainerClosure2x5(
  private val devcontainer: Devcontainer,
  private val model: DevcontainerJsonModel,
  private val initializationPromise: CompletableDeferred<Unit>,
) : suspend (CoroutineScope) -> Unit {

  /**
   * With waitFor postStartCommand, the promise is completed only by the finally block, after
   * postStartCommand has run.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      // Read once, so every lifecycle command receives this same snapshot even if later commands
      // change the container.
      val currentDevcontainer = devcontainer.currentDynamicModel()

      // Create container commands
      model.onCreateCommand?.executeIn(devcontainer) { currentDevcontainer }

      // Without an explicit value, initialization is complete after updateContentCommand
      val waitFor = model.waitFor ?: DevcontainerProperties.WaitFor.updateContentCommand

      // Check if we should notify when onCreateCommand is done
      if (waitFor == DevcontainerProperties.WaitFor.onCreateCommand) {
        initializationPromise.complete(Unit)
      }

      // Update content commands
      model.updateContentCommand?.executeIn(devcontainer) { currentDevcontainer }

      // Check if we should notify when updateContentCommand is done
      if (waitFor == DevcontainerProperties.WaitFor.updateContentCommand) {
        initializationPromise.complete(Unit)
      }

      // Post create commands
      model.postCreateCommand?.executeIn(devcontainer) { currentDevcontainer }

      // Notify after postCreateCommand unless waiting for postStartCommand
      if (waitFor == DevcontainerProperties.WaitFor.postCreateCommand
          || waitFor != DevcontainerProperties.WaitFor.postStartCommand) {
        // The first operand is implied by the second, so every waitFor other than postStartCommand
        // completes here, including values beyond the four checked.
        initializationPromise.complete(Unit)
      }

      // Start commands
      model.postStartCommand?.executeIn(devcontainer) { currentDevcontainer }
    }
    finally {
      // Completing an already completed deferred returns false and changes nothing, so the earlier
      // completions and this one never conflict; this one releases waiters when a command throws
      // or the scope is cancelled.
      initializationPromise.complete(Unit)
    }
  }
}
