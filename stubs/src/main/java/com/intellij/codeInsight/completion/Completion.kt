// Stand-in for the IDE platform's code completion API: contributors add providers by pattern; the host runs them.
package com.intellij.codeInsight.completion

import com.intellij.openapi.editor.Editor
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

enum class CompletionType { BASIC, SMART }

class CompletionParameters(
  val position: PsiElement,
  val editor: Editor,
  val offset: Int,
  val invocationCount: Int,
  val completionType: CompletionType = CompletionType.BASIC,
  /** The element at the caret in the file itself (the host completes in the file, not in a copy). */
  val originalPosition: PsiElement? = position,
) {
  val isAutoPopup: Boolean get() = invocationCount == 0
}

/** Which items fit the text typed before the caret: those starting with it, ignoring case. */
open class PrefixMatcher(val prefix: String) {
  open fun prefixMatches(name: String): Boolean = name.startsWith(prefix, ignoreCase = true)
}

/** The items a completion run offers (as lookup strings), and whether a provider stopped the run. */
open class CompletionResultSet(val prefixMatcher: PrefixMatcher = PrefixMatcher("")) {
  val elements = ArrayList<String>()
  /** The items added as lookup elements, with their presentation (their strings are in [elements] too). */
  val lookupElements = ArrayList<com.intellij.codeInsight.lookup.LookupElement>()

  fun addElement(element: com.intellij.codeInsight.lookup.LookupElement) {
    if (!prefixMatcher.prefixMatches(element.lookupString)) return
    lookupElements += element
    elements += element.lookupString
  }
  var isStopped = false
    private set

  fun stopHere() {
    isStopped = true
  }
}

abstract class CompletionProvider<V : CompletionParameters> {
  abstract fun addCompletions(parameters: V, context: ProcessingContext, result: CompletionResultSet)
}

abstract class CompletionContributor {
  private val providers = ArrayList<Triple<CompletionType, ElementPattern<out PsiElement>, CompletionProvider<CompletionParameters>>>()

  fun extend(type: CompletionType?, place: ElementPattern<out PsiElement>, provider: CompletionProvider<CompletionParameters>) {
    // A null type counts as BASIC only here; the platform runs such providers for every completion
    // type.
    providers += Triple(type ?: CompletionType.BASIC, place, provider)
  }

  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    for ((type, place, provider) in providers) {
      if (result.isStopped) return
      val context = ProcessingContext()
      if (type == parameters.completionType && place.accepts(parameters.position, context)) provider.addCompletions(parameters, context, result)
    }
  }
}
