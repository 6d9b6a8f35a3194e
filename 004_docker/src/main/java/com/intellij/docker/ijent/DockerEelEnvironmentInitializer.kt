/*
 * Prepares a Docker-backed Eel machine, but only when the multi-routing file system is enabled.
 * Other descriptors yield null; for Docker ones the container is started under progress reporting,
 * then the default file system's backend for the descriptor's root path is looked up before the
 * machine is returned.
 */
package com.intellij.docker.ijent

import com.intellij.docker.agent.util.safeCatching
import com.intellij.execution.eel.MultiRoutingFileSystemUtils
import com.intellij.platform.core.nio.fs.MultiRoutingFileSystemProvider
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.provider.EelEnvironmentInitializer
import com.intellij.platform.eel.provider.resolveEelMachine
import com.intellij.platform.util.progress.reportProgress
import java.nio.file.FileSystems

public class DockerEelEnvironmentInitializer : EelEnvironmentInitializer {
  override suspend fun tryInitialize(eelDescriptor: EelDescriptor): EelMachine? {
    if (!MultiRoutingFileSystemUtils.isMultiRoutingFsEnabled()) return null

    val dockerEelDescriptor = (eelDescriptor as? DockerEelDescriptor) ?: return null

    // This cast is unchecked, so a resolved machine of any other type throws ClassCastException.
    val eelMachine = dockerEelDescriptor.resolveEelMachine() as DockerEelMachine

    // On a failed start the container is invalidated and started once more
    reportProgress { reporter ->
      safeCatching {
        resolveWaitAndStart(eelMachine, reporter)
      }.onFailure {
        eelMachine.invalidateContainer()
        // The retry is not guarded, so a second failure propagates out of tryInitialize.
        resolveWaitAndStart(eelMachine, reporter)
      }
    }
    val multiRoutingFileSystemProvider = FileSystems.getDefault().provider() as MultiRoutingFileSystemProvider
    // The result is discarded; the lookup runs only after the container has started.
    multiRoutingFileSystemProvider.theOnlyFileSystem.getBackend(dockerEelDescriptor.rootPathString)
    return eelMachine
  }
}
