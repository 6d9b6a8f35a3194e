// Stand-in for the host platform's trusted-projects check: the console host trusts the project it opened.
package com.intellij.ide.trustedProjects

import com.intellij.openapi.project.Project

object TrustedProjects {
  /**
   * Always true, unlike the platform, which can hold a project untrusted.
   */
  @JvmStatic fun isProjectTrusted(project: Project): Boolean = true
}
