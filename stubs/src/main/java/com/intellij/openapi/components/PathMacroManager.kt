// Stand-in for the IDE platform's path macros ($PROJECT_DIR$, $USER_HOME$ and environment variables).
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

/** Macro name to value; substitute replaces $NAME$ occurrences with their values. */
open class ExpandMacroToPathMap {
  private val macros = LinkedHashMap<String, String>()

  fun addMacroExpand(macroName: String, path: String) {
    macros[macroName] = path
  }

  fun substitute(text: String, caseSensitive: Boolean): String {
    var result = text
    for ((name, value) in macros) result = result.replace("$$name$", value, ignoreCase = !caseSensitive)
    return result
  }
}

open class PathMacroManager(private val project: Project?) {
  /**
   * Expands only $USER_HOME$ and $PROJECT_DIR$, fewer macros than the platform.
   */
  open fun expandPath(path: String?): String? {
    if (path == null) return null
    var result = path.replace("\$USER_HOME\$", System.getProperty("user.home"))
    project?.basePath?.let { result = result.replace("\$PROJECT_DIR\$", it) }
    return result
  }

  companion object {
    @JvmStatic
    fun getInstance(componentManager: ComponentManager): PathMacroManager = PathMacroManager(componentManager as? Project)
  }
}
