// Stand-in for the host's eel API: a machine's folders that are another machine's folders mounted (a container's bind
// mounts of host folders), so that their files can be reached on the machine they lie on.
package com.intellij.platform.eel.provider

import com.intellij.platform.eel.fs.EelFileSystemApi
import com.intellij.platform.eel.path.EelPath

interface EelMountProvider {
  /** The mount that holds [path], or null when none does. */
  fun getMountRoot(path: EelPath): EelMountRoot?
}

interface EelMountRoot {
  /** The mounted folder, on the machine that sees it mounted. */
  val targetRoot: EelPath

  /** The same folder on the machine it lies on. */
  val localRoot: EelPath

  /** Whether what [options] names may be read on the local side instead of through the target machine. */
  fun canReadPermissionsDirectly(targetEel: EelFileSystemApi, localEel: EelFileSystemApi, options: DirectAccessOptions): Boolean

  enum class DirectAccessOptions { BasicAttributes, PosixAttributes, PosixAttributesAndAllAccess, CaseSensitivity, BasicAttributesAndWritable }
}
