/*
 * Maps a path inside a Docker container to the host directory bound into it at that point.
 * getMountRoot finds the container's cached info and scans its bind mounts for one whose target
 * contains the path. It passes that mount to adjustSourcePath, which rewrites the source into a
 * local host path for the current OS. The lookup can be turned off through a system property. A
 * missing machine, container or target, or a source that fails to parse, gives null.
 */
package com.intellij.docker.ijent

import com.github.dockerjava.api.model.Mount
import com.github.dockerjava.api.model.MountType
import com.intellij.openapi.util.SystemInfo
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.path.EelPathException
import com.intellij.platform.eel.provider.EelMachineProviderUtil
import com.intellij.platform.eel.provider.EelMountProvider
import com.intellij.platform.eel.provider.EelMountRoot
import com.intellij.platform.eel.provider.LocalEelDescriptor

object DockerMountProvider : EelMountProvider {

  override fun getMountRoot(path: EelPath): EelMountRoot? {
    // Defaults to enabled; any value other than "true" (ignoring case) turns the lookup off.
    val mountsAwareFs = System.getProperty("eel.docker.mounts.aware.fs.enabled", "true").toBoolean()
    if (!mountsAwareFs) return null

    val dockerEelDescriptor = path.descriptor
    require(dockerEelDescriptor is DockerEelDescriptor)
    val machine = EelMachineProviderUtil.getResolvedEelMachine(dockerEelDescriptor) as? DockerEelMachine ?: return null
    val container = machine.cachedContainer
    val mounts = container?.info?.hostConfig?.mounts ?: emptyList()

    for (mount in mounts) {
      if (mount.type == MountType.BIND) {
        val mountDirPath = mount.target?.let { EelPath.parse(it, dockerEelDescriptor) } ?: continue

        // The first matching bind mount in list order wins; targets are not compared to find the
        // longest match.
        if (path.startsWith(mountDirPath)) {
          val adjustedPath = adjustSourcePath(mount) ?: continue
          val readOnly = mount.readOnly ?: false
          return DockerMountRoot(mountDirPath, adjustedPath, readOnly)
        }
      }
    }

    return null
  }

  fun adjustSourcePath(mount: Mount): EelPath? {
    try {
      val source = mount.source ?: return null
      return when {
        // For example, "/host_mnt/Users/me" becomes "/Users/me" on the local machine.
        SystemInfo.isMac -> EelPath.parse(source.removePrefix("/host_mnt"), LocalEelDescriptor)
        SystemInfo.isWindows -> {
          // Handle winpath like /run/desktop/mnt/host/c/Users/...
          val windowsPath = source.removePrefix("/run/desktop/mnt/host/")
          // For example, "c/Users/me" passes this check; the drive letter must be a lowercase
          // letter followed by a slash.
          if (windowsPath.length > 1 && windowsPath[0] in 'a'..'z' && windowsPath[1] == '/') {
            EelPath.parse(convertToWindowsPath(windowsPath), LocalEelDescriptor)
          } else {
            // that would be absolute Non-windows Paths - e.g.: /home/user/project
            null
          }
        }
        else -> EelPath.parse(source, LocalEelDescriptor)
      }
    } catch (ex: EelPathException) {
      // A source that cannot be parsed is treated as having no host mount.
      return null
    }
  }
}
