package com.intellij.clouds.docker.gateway.ui.stages

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.jetbrains.gateway.welcomeScreen.MultistagePanel
import org.jetbrains.annotations.ApiStatus

/** A stage of the dev container wizards; Back on the first stage leaves the wizard, so it reads Cancel there. */
@ApiStatus.Internal
abstract class DevcontainersMultistagePanel<T>(private val isFirst: Boolean) : MultistagePanel<T> {
  /**
   * Only the label differs. Going back from the first stage still goes through the delegate's back
   * handling.
   */
  override fun backButtonText(): String =
    DockerGatewayBundle.message(if (isFirst) "DevcontainersMultistagePanel.cancel" else "DevcontainersMultistagePanel.back")
}
