package com.intellij.docker

import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.util.normalizeImageId
import com.intellij.docker.utils.InternalUtilsGetOrEmptyArrayAndLogExceptionClosure

/**
 * Suspend action that handles an image untag event.
 */
internal class DockerRuntimesManagerClosure4x7(
  private val manager: DockerRuntimesManager,
  private val e: DockerEvent,
) : suspend () -> Unit {
  override suspend fun invoke() {
    // A failed image listing is logged and becomes an empty array, so every untagged image then
    // counts as unused and is removed.
    val images = manager.context.agent.obtainImages(null, false).onFailure(InternalUtilsGetOrEmptyArrayAndLogExceptionClosure(false, DockerRuntimesManager.logger)).getOrNull() ?: arrayOf()
    val usedImageIds = images.associateBy { it.imageId }
    // Podman's event gives the id without the "sha256:" prefix that listed ids carry.
    val imageId = normalizeImageId((e as DockerEvent.Image.Untag).elementId)
    if (imageId !in usedImageIds.keys) {
      // image id is no longer in use
      manager.myImages.remove(imageId)
    }
    else {
      // image is used but with other tags -> update
      manager.updateImages(usedImageIds.values)
    }
  }
}
