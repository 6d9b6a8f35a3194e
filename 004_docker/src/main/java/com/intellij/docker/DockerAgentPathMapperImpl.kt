/*
 * Maps a local path to the form the Docker agent uses. Path macros are expanded first, and
 * environment variables are substituted only if that expansion changed nothing. The result is then
 * converted by the configuration's local-to-remote mapper when a project, a configuration and a
 * mapper are all present. The environment variables are captured once, when the mapper is
 * constructed.
 */
package com.intellij.docker

import com.intellij.docker.agent.DockerAgentPathMapper
import com.intellij.openapi.components.ExpandMacroToPathMap
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfoRt

class DockerAgentPathMapperImpl @JvmOverloads constructor(
  private val project: Project?,
  private val config: DockerCloudConfiguration? = null,
) : DockerAgentPathMapper {
  private val myMacroManager = getPathMacroManager(project)
  private val myEnvVars = getSystemEnvMacroToPathMap()

  override fun mapPath(path: String): String {
    val macroExpandedPath = myMacroManager?.expandPath(path)
    var expandedPath = macroExpandedPath ?: path
    // With a null macro manager the expanded value is null and never equals the path, so
    // environment substitution is skipped as well.
    if (macroExpandedPath == path) {
      expandedPath = normalizeEnvMacros(expandedPath)
      expandedPath = myEnvVars.substitute(expandedPath, SystemInfoRt.isFileSystemCaseSensitive)
    }
    val localToRemote = project?.let { config?.pathMapper?.invoke(it) }
    return localToRemote?.convertToRemote(expandedPath) ?: expandedPath
  }

  companion object {
    private fun getSystemEnvMacroToPathMap(): ExpandMacroToPathMap {
      val result = ExpandMacroToPathMap()
      val envs = System.getenv()
      for ((key, value) in envs) {
        result.addMacroExpand(key, value)
      }
      return result
    }

    private fun normalizeEnvMacros(macros: String): String {
      // if env macro is specified with ${NAME} we want to convert it to $NAME$
      return when {
        // Only a whole-string form is rewritten: ${HOME} becomes $HOME$, while ${A}/x is left
        // unchanged.
        macros.startsWith("\${") && macros.endsWith("}") -> "$" + macros.substring(2, macros.length - 1) + "$"
        else -> macros
      }
    }
  }

  override fun toString(): String {
    return "DockerAgentPathMapperImpl(project=$project, config=$config)"
  }
}
