// Stand-in for the host's eel API: a path string read as an absolute path on the file system's machine.
package com.intellij.platform.eel.fs

import com.intellij.platform.eel.path.EelPath

fun EelFileSystemApi.getPath(path: String): EelPath = EelPath.parse(path, descriptor)
