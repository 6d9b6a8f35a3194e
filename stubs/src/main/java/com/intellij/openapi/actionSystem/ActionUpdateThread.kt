// Stand-in for the IDE platform's action update thread choice.
package com.intellij.openapi.actionSystem

enum class ActionUpdateThread { EDT, BGT }

interface ActionUpdateThreadAware {
  fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  interface Recursive : ActionUpdateThreadAware
}
