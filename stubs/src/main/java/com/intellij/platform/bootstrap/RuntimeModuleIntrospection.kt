// Stand-in for the IDE platform's access to its runtime module repository. The console host runs from a plain class
// path, as the IDE does in dev mode, so there is no repository.
package com.intellij.platform.bootstrap

import com.intellij.platform.runtime.repository.RuntimeModuleRepository

object RuntimeModuleIntrospection {
  val moduleRepository: RuntimeModuleRepository? get() = null
}
