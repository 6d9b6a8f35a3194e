package com.intellij.docker

import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.utils.getOrEmptyArrayAndLogException
import com.intellij.docker.utils.getOrNullAndLogException
import kotlinx.coroutines.flow.FlowCollector

/** Runs each view refresh that passed the debounce. */
internal object DockerRuntimesManagerClosure3x2 : FlowCollector<PresentationRefreshAction> {
  override suspend fun emit(value: PresentationRefreshAction) {
    // An exception from the block propagates out of collect and ends the collection.
    value.block()
  }
}

/** A container was created or started: its runtime is (re)loaded from the engine. */
internal class DockerRuntimesManagerClosure4x1(private val manager: DockerRuntimesManager, private val e: DockerEvent) : suspend () -> Unit {
  override suspend fun invoke() {
    // A failed lookup is logged and changes nothing.
    manager.context.agent.findContainer(e.elementId).getOrNullAndLogException(DockerRuntimesManager.logger)?.let {
      manager.updateOrCreateContainerRuntime(it)
    }
  }
}

/** A container was removed: its runtime goes (and is disposed). */
internal class DockerRuntimesManagerClosure4x2(private val manager: DockerRuntimesManager, private val e: DockerEvent) : suspend () -> Unit {
  override suspend fun invoke() {
    // Removal from the map disposes the runtime; an unknown id changes nothing.
    manager.myContainers.remove(e.elementId)
  }
}

/** A container update finished: it is no longer updating and its runtime is reloaded, keeping its status. */
internal class DockerRuntimesManagerClosure4x3(private val e: DockerEvent, private val manager: DockerRuntimesManager) : suspend () -> Unit {
  override suspend fun invoke() {
    // Marked as no longer updating before the runtimes change.
    manager.myUpdatingContainers.remove(e.elementId)
    // The old container's destroy event was held back while it was recreated: its node goes, the replacement's shows.
    manager.myContainers.remove(e.elementId)
    // Only Updated events may reach this closure; any other event type throws here.
    manager.context.agent.findContainer((e as DockerEvent.Container.Updated).newId).getOrNullAndLogException(DockerRuntimesManager.logger)?.let {
      // true keeps the runtime's status, as the class comment says.
      manager.updateOrCreateContainerRuntime(it, true)
    }
  }
}

/** An image was pulled or tagged: the images are reloaded. */
internal class DockerRuntimesManagerClosure4x5(private val manager: DockerRuntimesManager) : suspend () -> Unit {
  override suspend fun invoke() {
    manager.updateImages()
  }
}

/** Images were deleted or pruned: runtimes of images the engine no longer lists go. */
internal class DockerRuntimesManagerClosure4x6(private val manager: DockerRuntimesManager) : suspend () -> Unit {
  override suspend fun invoke() {
    val result = manager.context.agent.obtainImages(null, false)
    // On failure nothing is removed, since an empty list would drop every image runtime.
    if (result.isFailure) return
    val ids = result.getOrEmptyArrayAndLogException(logger = DockerRuntimesManager.logger).mapTo(HashSet()) { it.imageId }
    // Only removes runtimes; new images are not added here.
    manager.myImages.removeEntriesBy { it.key !in ids }
  }
}

/** Volumes were removed or pruned: runtimes of volumes the engine no longer lists go. */
internal class DockerRuntimesManagerClosure4x9(private val manager: DockerRuntimesManager) : suspend () -> Unit {
  override suspend fun invoke() {
    val result = manager.context.agent.obtainVolumes()
    // On failure nothing is removed, since an empty list would drop every volume runtime.
    if (result.isFailure) return
    val names = result.getOrEmptyArrayAndLogException(logger = DockerRuntimesManager.logger).mapTo(HashSet()) { it.volume.name }
    manager.myVolumes.removeEntriesBy { it.key !in names }
  }
}

/** A network was created, or a container joined or left it: its runtime is (re)loaded. */
internal class DockerRuntimesManagerClosure4x10(private val manager: DockerRuntimesManager, private val e: DockerEvent) : suspend () -> Unit {
  override suspend fun invoke() {
    // Podman's connect and disconnect events carry the container's id, not the network's: then every network is read again.
    if (e !is DockerEvent.Network.Create && e.elementId !in manager.myNetworks.keys) {
      // Each network the engine lists is reloaded; runtimes of networks it no longer lists are
      // kept.
      manager.context.agent.obtainNetworks().getOrEmptyArrayAndLogException(logger = DockerRuntimesManager.logger)
        .forEach { manager.updateOrCreateNetworkRuntime(it) }
      return
    }
    // A failed lookup is logged and changes nothing.
    manager.context.agent.findNetwork(e.elementId).getOrNullAndLogException(DockerRuntimesManager.logger)?.let {
      manager.updateOrCreateNetworkRuntime(it)
    }
  }
}

/** A network was removed: its runtime goes. */
internal class DockerRuntimesManagerClosure4x11(private val manager: DockerRuntimesManager, private val e: DockerEvent) : suspend () -> Unit {
  override suspend fun invoke() {
    // Removal from the map disposes the runtime; an unknown id changes nothing.
    manager.myNetworks.remove(e.elementId)
  }
}
