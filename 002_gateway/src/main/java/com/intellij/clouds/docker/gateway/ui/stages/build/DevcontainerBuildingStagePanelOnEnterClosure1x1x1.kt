package com.intellij.clouds.docker.gateway.ui.stages.build

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import kotlinx.coroutines.CoroutineScope

// Tells the deploy view that the building stage has finished for the given context.
internal class DevcontainerBuildingStagePanelOnEnterClosure1x1x1(private val panel: DevcontainerBuildingStagePanel,
                                                                 private val context: DevcontainerDeployContext) :
  suspend (CoroutineScope) -> Unit {

  /**
   * Runs inside buildingLifetime, so a stopped or restarted build never reports this context as
   * done.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    panel.view.onMultistagePanelDone(context)
  }

}
