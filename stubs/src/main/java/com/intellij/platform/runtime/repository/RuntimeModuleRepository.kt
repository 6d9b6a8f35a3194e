// Stand-in for the IDE platform's runtime module repository: the modules of the installation and their class paths.
package com.intellij.platform.runtime.repository

import java.nio.file.Path

class RuntimeModuleId private constructor(val stringId: String) {
  companion object {
    @JvmStatic fun contentModule(name: String, namespace: String): RuntimeModuleId = RuntimeModuleId("$namespace:$name")
  }
}

interface RuntimeModuleDescriptor {
  val moduleClasspath: List<Path>
}

interface RuntimeModuleRepository {
  fun getModule(id: RuntimeModuleId): RuntimeModuleDescriptor
}
