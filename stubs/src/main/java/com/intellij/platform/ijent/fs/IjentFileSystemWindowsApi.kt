// Stand-in for the host's ijent API: the file system of a Windows machine reached through the agent.
package com.intellij.platform.ijent.fs

interface IjentFileSystemWindowsApi
