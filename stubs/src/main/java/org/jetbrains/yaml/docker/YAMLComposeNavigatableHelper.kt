// Stand-in for the YAML plug-in's side of the Docker integration: it answers the Docker plug-in's
// com.intellij.docker.composeNavigatableHelper extension point with the services' key elements of a compose file, found
// from the file's text (the keys one level under a top-level `services:` key, in block style). A key element navigates
// to its place in the file, as the YAML plug-in's elements do.
package org.jetbrains.yaml.docker

import com.intellij.docker.compose.ComposeNavigatableHelper
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.io.File

class YAMLComposeNavigatableHelper : ComposeNavigatableHelper {
  override fun findComposeService(project: Project, file: File, serviceName: String): PsiElement? {
    val psiFile = LocalFileSystem.getInstance().findFileByIoFile(file)?.let { PsiManager.getInstance(project).findFile(it) } ?: return null
    return findAllComposeServices(psiFile).firstOrNull { it.text == serviceName }
  }

  override fun findAllComposeServices(file: PsiFile): List<PsiElement> {
    val keys = ArrayList<PsiElement>()
    var offset = 0
    var inServices = false
    var indent = -1
    for (line in file.text.split('\n')) {
      val start = offset
      offset += line.length + 1
      // A ` #` inside a quoted name ends the line here; the YAML plug-in's parser keeps it in the
      // name.
      val content = line.substringBefore(" #").trimEnd()
      if (content.isBlank() || content.trimStart().startsWith("#")) continue
      val lineIndent = content.length - content.trimStart().length
      if (lineIndent == 0) {
        inServices = content.trimEnd() == "services:"
        continue
      }
      if (!inServices) continue
      if (indent < 0) indent = lineIndent
      if (lineIndent != indent) continue
      val key = KEY.find(content.trimStart()) ?: continue
      keys += ServiceKey(file, key.groupValues[2], start + lineIndent + key.groupValues[1].length)
    }
    return keys
  }

  /** A service's key in a compose file: its name, and the offset of the name. */
  private class ServiceKey(private val file: PsiFile, private val name: String, private val offset: Int) : UserDataHolderBase(), PsiElement, Navigatable {
    override fun getProject(): Project = file.project
    override fun getContainingFile(): PsiFile = file
    override fun getText(): String = name
    override fun navigate(requestFocus: Boolean) = OpenFileDescriptor(file.project, file.virtualFile, offset).navigate(requestFocus)
  }

  private companion object {
    /** A key (bare or quoted) followed by a colon. */
    val KEY = Regex("""^(["']?)([^"':\s][^"':]*?)\1\s*:(\s|$)""")
  }
}
