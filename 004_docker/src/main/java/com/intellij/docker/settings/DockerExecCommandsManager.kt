/*
 * Persists the project's exec commands in docker.xml as a plain string list and exposes them as
 * ExecCommand objects. addCommand appends a string only when it is not already present.
 * refreshCommands replaces the whole list from an edited set. The platform saves the list through
 * getState and restores it through loadState.
 */
package com.intellij.docker.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The project's saved exec commands, in the order they were added. */
@State(name = "DockerExecCommands", storages = [Storage("docker.xml")])
class DockerExecCommandsManager : PersistentStateComponent<DockerExecCommandsManager.CommandsState> {
  class CommandsState {
    var commands: MutableList<String> = ArrayList()
  }

  private var myState = CommandsState()

  /**
   * Each read builds fresh ExecCommand objects in list order, with the LinkedHashSet dropping
   * equal entries. Editing these objects changes nothing stored until they are passed to
   * refreshCommands.
   */
  val commands: Set<ExecCommand>
    get() = myState.commands.mapTo(LinkedHashSet()) { ExecCommand(it) }

  fun addCommand(command: String) {
    if (command !in myState.commands) myState.commands += command
  }

  fun refreshCommands(commands: Set<ExecCommand>) {
    myState.commands = commands.mapTo(ArrayList()) { it.command }
  }

  override fun getState(): CommandsState = myState

  override fun loadState(state: CommandsState) {
    myState = state
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DockerExecCommandsManager = project.service()
  }
}
