// Stand-in for the host's ijent API: the file system of a machine reached through its agent (an eel file system).
package com.intellij.platform.ijent.fs

typealias IjentFileSystemApi = com.intellij.platform.eel.fs.EelFileSystemApi
