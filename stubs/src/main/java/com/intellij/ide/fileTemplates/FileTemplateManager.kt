// Stand-in for the IDE platform's file templates: internal templates are the plug-ins' resources
// fileTemplates/internal/<name>.<extension>.ft.
package com.intellij.ide.fileTemplates

import com.intellij.openapi.project.Project

class FileTemplateManager private constructor() {
  fun getInternalTemplate(name: String): FileTemplate {
    val loader = FileTemplateManager::class.java.classLoader
    val resource = "fileTemplates/internal/$name"
    val text = loader.getResource("$resource.ft")?.readText()
               ?: error("No internal file template $name")
    return FileTemplate(name.substringBeforeLast('.', name), name.substringAfterLast('.', ""), text)
  }

  companion object {
    private val INSTANCE = FileTemplateManager()

    /**
     * Ignores project and returns one shared manager, unlike the platform's per-project one.
     */
    @JvmStatic
    fun getInstance(project: Project): FileTemplateManager = INSTANCE
  }
}
