// Stand-in for the IDE platform's Project view pane id.
package com.intellij.ide.projectView.impl

object ProjectViewPane {
  const val ID: String = "ProjectPane"
}
