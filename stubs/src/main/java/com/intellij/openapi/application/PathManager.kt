// Stand-in for the IDE platform's PathManager: the home path is the folder the console host runs in.
package com.intellij.openapi.application

object PathManager {
  @JvmStatic fun getHomePath(): String = System.getProperty("idea.home.path") ?: System.getProperty("user.dir")
}
