// Part of the console host (a stand-in for the IDE's Dockerfile language support, which is not in this source): in a
// Dockerfile the image name after FROM is an element of its own, a value that carries the plug-in's image reference.
package host

import com.intellij.docker.image.DockerImagePsiReference
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference

class DockerfileImageName(private val file: PsiFile, val startOffset: Int, private val name: String) : UserDataHolderBase(), PsiLanguageInjectionHost {
  override fun getProject(): Project = file.project
  override fun getContainingFile(): PsiFile = file
  override fun getParent(): PsiElement = file
  override fun getText(): String = name
  override fun getReferences(): Array<PsiReference> = arrayOf(DockerImagePsiReference(this, TextRange(0, name.length)))

  companion object {
    private val FROM = Regex("""^[ \t]*FROM[ \t]+(\S*)""", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))

    /** The image name of a FROM line around [offset] (its end included) in a Dockerfile. */
    fun at(file: PsiFile, text: String, offset: Int): DockerfileImageName? {
      if (file.name != "Dockerfile" && !file.name.endsWith(".Dockerfile")) return null
      val group = FROM.findAll(text).mapNotNull { it.groups[1] }.firstOrNull { offset >= it.range.first && offset <= it.range.last + 1 } ?: return null
      return DockerfileImageName(file, group.range.first, group.value)
    }
  }
}
