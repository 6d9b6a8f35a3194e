// Stand-in for the IDE platform's recent projects: the console host keeps none.
package com.intellij.ide

open class RecentProjectsManagerBase {
  /**
   * Always empty, unlike the platform's remembered list.
   */
  fun getRecentPaths(): List<String> = emptyList()

  companion object {
    private val instance = RecentProjectsManagerBase()
    @JvmStatic fun getInstanceEx(): RecentProjectsManagerBase = instance
  }
}
