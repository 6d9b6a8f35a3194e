package com.intellij.docker.ijent

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

/**
 * Model to get the list of ports which are exported in a devcontainer
 */
data class DevcontainerPortModel(
  /**
   * List of the ports
   */
  var ports: MutableList<DevcontainerPort> = mutableListOf(),
) {

  /**
   * The key is shared per project; getFrom returns null until a model is stored under it, and the
   * stored model is the same mutable instance every caller sees.
   */
  companion object {

    /**
     * Used as key in the project
     */
    val projectKey: Key<DevcontainerPortModel> = Key.create("devcontainer.port.model")

    /**
     * @return [DevcontainerPortModel] if present in the provided [project]
     */
    fun getFrom(project: Project): DevcontainerPortModel? = project.getUserData(projectKey)
  }
}
