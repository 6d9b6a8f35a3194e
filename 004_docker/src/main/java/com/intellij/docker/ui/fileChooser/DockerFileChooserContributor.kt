/*
 * Offers Docker containers as roots in a file chooser, one root per container on each configured
 * Docker server, identified by the container's eel root path string. getRoots marks a container's
 * root as real when a system root at that path already exists and its container can be inspected;
 * otherwise the root is virtual, with no path. mountVirtualRoot turns a virtual root's id back
 * into a path and mounts it. Mounting, mount status, presentation and filtered roots resolve the
 * path's Docker eel descriptor to a DockerEelMachine and query its container. Most container calls
 * sit in runCatching, so failures give an empty list, Unmounted, null or a stopped icon.
 */
package com.intellij.docker.ui.fileChooser

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerIcons
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.impl.inspect
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ijent.DockerEelDescriptor
import com.intellij.docker.ijent.DockerEelMachine
import com.intellij.docker.ijent.DockerEelProviderService
import com.intellij.docker.ijent.getEelDescriptor
import com.intellij.docker.utils.getDockerServers
import com.intellij.openapi.components.service
import com.intellij.openapi.fileChooser.universal.FileWatcherAdapter
import com.intellij.openapi.fileChooser.universal.UniversalFileChooserContributor
import com.intellij.platform.eel.impl.fileChooser.EelFileWatcherAdapter
import com.intellij.platform.eel.provider.EelMachineProviderUtil
import com.intellij.platform.eel.provider.asEelPath
import com.intellij.platform.eel.provider.getEelDescriptor
import kotlinx.coroutines.future.await
import org.jetbrains.annotations.Nls
import java.nio.file.Path

class DockerFileChooserContributor : UniversalFileChooserContributor {
  override val tabTitle: @Nls String = "Docker"

  override suspend fun getRoots(): List<UniversalFileChooserContributor.Root> {
    val service = service<DockerEelProviderService>()
    // These are the string forms of the system roots this contributor owns; each container's root
    // path is matched against them as a string.
    val mountedDockerRoots = UniversalFileChooserContributor.getFilteredSystemRoots { ownsPath(it) }.mapNotNull { it.path?.toString() }.toSet()
    return getDockerServers().flatMap { server ->
      val containers = runCatching {
        val configuration = server.configuration as DockerCloudConfiguration
        val agent = service.getOrCreateAgent(configuration)
        agent.obtainContainers().getOrThrow()
      }.getOrNull() ?: return@flatMap emptyList()

      containers.map { container ->
        val devcontainer = Devcontainer.asDevcontainer(container)
        // A devcontainer gets its own descriptor; any other container falls back to the plain
        // container's descriptor.
        val descriptor = devcontainer?.getEelDescriptor(server) ?: container.getEelDescriptor(server)
        val rootPath = Path.of(descriptor.rootPathString)

        if (mountedDockerRoots.contains(rootPath.toString())) {
          // A root that exists but whose container cannot be inspected is dropped, not shown as
          // virtual.
          if (!rootPath.isInContainer()) {
            return@map null
          }

          val isRunning = runCatching { container.inspect().isRunning }.getOrDefault(false)
          createContainerRoot(container, rootPath, isVirtual = false, isRunning = isRunning)
        } else {
          // A virtual root has a null path and the stopped icon, but its id is still the root path
          // string, which mountVirtualRoot later parses.
          createContainerRoot(container, rootPath, isVirtual = true, isRunning = false)
        }
      }.filterNotNull()
    }
  }

  /**
   * Returns true only when the path has a Docker descriptor that resolves to a DockerEelMachine
   * whose container inspects without throwing; whether the container is running is not checked.
   */
  private suspend fun Path.isInContainer(): Boolean {
    val eelDescriptor = asEelPath().descriptor
    if (eelDescriptor !is DockerEelDescriptor) {
      return false
    }

    return runCatching {
      val eelMachine = EelMachineProviderUtil.resolveEelMachine(eelDescriptor) as DockerEelMachine
      val container = eelMachine.computeContainer()
      container.inspect()
    }.isSuccess
  }

  /**
   * The text drops a leading slash, so "/web" becomes "web", and falls back to the container id
   * when there is no name. The running icon needs a non-virtual and running container.
   */
  private fun createContainerRoot(container: DockerAgentContainer, path: Path, isVirtual: Boolean, isRunning: Boolean): UniversalFileChooserContributor.Root =
    UniversalFileChooserContributor.Root(
      id = path.toString(),
      presentation = UniversalFileChooserContributor.Presentation(
        text = container.presentableName?.removePrefix("/") ?: container.containerId,
        icon = if (!isVirtual && isRunning) DockerIcons.SingleRunningContainer else DockerIcons.SingleStoppedContainer,
      ),
      path = if (isVirtual) null else path,
    )

  override fun ownsPath(path: Path): Boolean =
    path.asEelPath().descriptor is DockerEelDescriptor

  override suspend fun getMountStatus(path: Path): UniversalFileChooserContributor.MountStatus {
    // Mounted only when the container reports running; a path with no resolvable machine, or a
    // failed inspect, gives Unmounted.
    val machine = path.getMachine() ?: return UniversalFileChooserContributor.MountStatus.Unmounted
    val container = machine.computeContainer()
    return runCatching {
      if (container.inspect().isRunning) UniversalFileChooserContributor.MountStatus.Mounted
      else UniversalFileChooserContributor.MountStatus.Unmounted
    }.getOrElse { UniversalFileChooserContributor.MountStatus.Unmounted }
  }

  override fun getFileName(path: Path): String? {
    // A path equal to its own root is named by its full string form; every other path uses the
    // inherited naming.
    return if (path.root == path) path.toString() else super.getFileName(path)
  }

  /**
   * Returns null for non-Docker paths and when resolution or the cast fails.
   */
  private suspend fun Path.getMachine(): DockerEelMachine? {
    val eelDescriptor = asEelPath().descriptor
    if (eelDescriptor !is DockerEelDescriptor) {
      return null
    }
    return runCatching {
      EelMachineProviderUtil.resolveEelMachine(eelDescriptor) as DockerEelMachine
    }.getOrNull()
  }

  override suspend fun mount(path: Path) {
    val eelDescriptor = path.asEelPath().descriptor as? DockerEelDescriptor ?: return
    val machine = path.getMachine() ?: return
    val container = machine.computeContainer()

    // A stopped container is started and awaited, then the machine's container is invalidated, all
    // before toEelApi is called.
    if (!container.inspect().isRunning) {
      container.startContainer().await()
      machine.invalidateContainer()
    }

    machine.toEelApi(eelDescriptor)
  }

  override suspend fun mountVirtualRoot(virtualRoot: UniversalFileChooserContributor.Root): Path? {
    // An id that does not parse as a path yields null and nothing is mounted.
    val path = runCatching { Path.of(virtualRoot.id) }.getOrNull() ?: return null
    mount(path)
    return path
  }

  override fun getFileWatcherAdapter(): FileWatcherAdapter = EelFileWatcherAdapter()

  override suspend fun getPresentation(path: Path): UniversalFileChooserContributor.Presentation? {
    val machine = path.getMachine() ?: return null
    val container = runCatching { machine.computeContainer() }.getOrNull() ?: return null
    // A missing or failing name becomes empty text.
    val name = runCatching { container.presentableName }.getOrNull() ?: ""
    val isRunning = runCatching { container.inspect().isRunning }.getOrElse { false }
    return UniversalFileChooserContributor.Presentation(
      text = name,
      icon = if (isRunning) DockerIcons.SingleRunningContainer else DockerIcons.SingleStoppedContainer
    )
  }

  /**
   * Returns at most one root, the path's own root, as a non-virtual root. Non-Docker paths and
   * unresolvable machines give an empty list.
   */
  override suspend fun getFilteredRoots(path: Path): List<UniversalFileChooserContributor.Root> {
    val descriptor = path.getEelDescriptor()
    if (path.getEelDescriptor() !is DockerEelDescriptor) {
      return emptyList()
    }
    val machine = runCatching {
      EelMachineProviderUtil.resolveEelMachine(descriptor) as DockerEelMachine
    }.getOrNull() ?: return emptyList()
    val container = machine.computeContainer()
    val isRunning = runCatching { container.inspect().isRunning }.getOrDefault(false)
    return listOf(createContainerRoot(container, path.root, false, isRunning))
  }

  override fun getCustomLoadingText(): String =
    DockerBundle.message("file.chooser.reading.docker.container.information")

  override fun getNoEntriesText(): String =
    DockerBundle.message("file.chooser.no.containers.found")
}
