/*
 * Decides whether attributes of files under a Docker mount can be read directly on the local side,
 * without going through the container. The answer depends on whether the mount is writable, which
 * kind of access is asked for, whether both sides are POSIX, and how the users on the two sides
 * compare.
 */
package com.intellij.docker.ijent

import com.intellij.platform.eel.fs.EelFileSystemApi
import com.intellij.platform.eel.fs.EelFileSystemPosixApi
import com.intellij.platform.eel.fs.EelFileSystemWindowsApi
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.provider.EelMountRoot

class DockerMountRoot(override val targetRoot: EelPath,
                      override val localRoot: EelPath,
                      val readOnly: Boolean,
) : EelMountRoot {

  override fun canReadPermissionsDirectly(targetEel: EelFileSystemApi,
                                          localEel: EelFileSystemApi,
                                          options: EelMountRoot.DirectAccessOptions): Boolean {
    // Both file system APIs must belong to the same environments as the two roots; otherwise this
    // throws IllegalArgumentException.
    require(targetEel.descriptor == targetRoot.descriptor && localEel.descriptor == localRoot.descriptor)
    // A read-only mount refuses direct access for every option.
    if (readOnly) {
      return false
    }
    return when (options) {
      EelMountRoot.DirectAccessOptions.BasicAttributes -> true
      EelMountRoot.DirectAccessOptions.PosixAttributes -> (targetEel is EelFileSystemPosixApi && localEel is EelFileSystemPosixApi)
      EelMountRoot.DirectAccessOptions.PosixAttributesAndAllAccess -> {
        if (targetEel is EelFileSystemPosixApi && localEel is EelFileSystemPosixApi) {
          // Same user and group on both sides, or root inside the container
          val targetUserInfo = targetEel.user
          val localUserInfo = localEel.user
          // Example: local uid 1000, gid 1000 and target uid 1000, gid 1000 give true; target uid
          // 0 gives true whatever the local ids are.
          val uidEqual = localUserInfo.uid == targetUserInfo.uid && localUserInfo.gid == targetUserInfo.gid
          val targetSysAdmin = targetUserInfo.uid == 0
          uidEqual || targetSysAdmin
        }
        else {
          false
        }
      }
      EelMountRoot.DirectAccessOptions.CaseSensitivity -> true
      EelMountRoot.DirectAccessOptions.BasicAttributesAndWritable -> if (targetEel is EelFileSystemPosixApi && localEel is EelFileSystemPosixApi) {
        // Same user and group on both sides, or root inside the container
        val targetUserInfo = targetEel.user
        val localUserInfo = localEel.user
        val uidEqual = localUserInfo.uid == targetUserInfo.uid && localUserInfo.gid == targetUserInfo.gid
        val targetSysAdmin = targetUserInfo.uid == 0
        uidEqual || targetSysAdmin
      }
      else {
        // When the two sides are not both POSIX, access is allowed only for a POSIX container over
        // a Windows local side.
        targetEel is EelFileSystemPosixApi && localEel is EelFileSystemWindowsApi
      }
    }
  }
}
