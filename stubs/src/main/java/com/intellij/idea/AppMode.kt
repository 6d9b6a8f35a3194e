// Stand-in for the IDE platform's AppMode: the console host is not a development build.
package com.intellij.idea

object AppMode {
  @JvmStatic fun isRunningFromDevBuild(): Boolean = false
}
